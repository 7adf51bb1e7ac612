/*
 * Wraps Readium's scrollRight and scrollLeft in the navigator's page so that each returns false
 * near its edge instead of scrolling. It then runs the view's own injection. Any exception is
 * logged as a warning rather than thrown.
 */
package com.landavio.drama.readium

import android.util.Log

internal suspend fun injectBoundaryPatch(view: YoursReadiumView) {
    try {
        val nav = view.navigatorFragment
        if (nav != null) {
            // The window flag applies the patch once per page. The edge threshold is 2% of the
            // client width but at least 10px: 300px gives 10, and 1000px gives 20.
            nav.evaluateJavascript("""
        (function() {
            if (!window.readium || window.__readiumBoundaryPatched) return;
            window.__readiumBoundaryPatched = true;
            var origRight = readium.scrollRight;
            var origLeft = readium.scrollLeft;
            readium.scrollRight = function() {
                var el = document.scrollingElement || document.documentElement;
                var threshold = Math.max(el.clientWidth * 0.02, 10);
                var remaining = el.scrollWidth - el.scrollLeft - el.clientWidth;
                if (remaining <= threshold) return false;
                return origRight.call(this);
            };
            readium.scrollLeft = function() {
                var el = document.scrollingElement || document.documentElement;
                var threshold = Math.max(el.clientWidth * 0.02, 10);
                if (el.scrollLeft <= threshold) return false;
                return origLeft.call(this);
            };
        })();
        """)
        }
        // This runs even when no navigator fragment is attached.
        view.runInjection()
    } catch (e: Exception) {
        Log.w(view.TAG, "JS injection failed", e)
    }
}
