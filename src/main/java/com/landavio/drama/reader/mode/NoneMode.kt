/*
 * Turns pages instantly, with no animation. goNext and goPrevious cancel any running animation,
 * step currentPageIndex, clear the curl bitmap cache, notify and redraw. At either end they
 * instead emit chapter request events, but only when a neighbouring chapter exists. Drags keep the
 * translation but draw no overlay.
 */
package com.landavio.drama.reader.mode

import android.graphics.Canvas
import com.facebook.react.bridge.Arguments
import com.landavio.drama.reader.NativeReaderView

class NoneMode(host: NativeReaderView) : PageTouchHandler(host) {
    override fun goNext() {
        host.cancelAnimation()
        // Example: with 3 pages, index 2 is the last, so a forward turn there emits onChapterEnd
        // and then onNextChapterReq. An empty page list also reaches this branch.
        if (host.currentPageIndex < host.pages.size - 1) {
            host.currentPageIndex++
            host.curlMode?.clearBitmapCache()
            host.notifyPageState()
            host.invalidate()
        } else if (host.hasNextChapter) {
            host.emitEvent("onChapterEnd", Arguments.createMap())
            host.emitEvent("onNextChapterReq", Arguments.createMap())
        }
    }

    override fun goPrevious() {
        host.cancelAnimation()
        if (host.currentPageIndex > 0) {
            val prevIdx = host.resolvePageIndex(host.currentPageIndex - 1)
            // A negative result from resolvePageIndex falls back to requesting the previous
            // chapter.
            if (prevIdx >= 0) {
                host.currentPageIndex = prevIdx
                host.curlMode?.clearBitmapCache()
                host.notifyPageState()
                host.invalidate()
            } else if (host.hasPrevChapter) {
                host.emitEvent("onPrevChapterReq", Arguments.createMap())
            }
        } else if (host.hasPrevChapter) {
            host.emitEvent("onPrevChapterReq", Arguments.createMap())
        }
    }

    override fun drawDragOverlay(canvas: Canvas) {
        // no overlay for none mode
    }

    override fun usesDragTranslation(): Boolean = true
}
