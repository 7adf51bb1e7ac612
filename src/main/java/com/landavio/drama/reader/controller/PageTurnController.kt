package com.landavio.drama.reader.controller

import android.os.Handler
import com.facebook.react.bridge.Arguments
import com.landavio.drama.reader.NativeReaderView
import com.landavio.drama.reader.animation.PageAnimation
import com.landavio.drama.reader.animation.PageCurlAnimation

/**
 * Page-turn animation engine.
 *
 * Public API:
 *   Animation entry points:
 *     animateChapterTurnForward / animateChapterTurnBackward
 *     animateBackToZero / animatePageTurn
 *     cancelPendingAnimation()
 *
 *   Drag management (all fields):
 *     dragOffset, isInteractiveDragging, isChapterTurning,
 *     awaitingChapterReload, animTargetPageIndex, pendingSettleTargetOffset,
 *     pendingSettleStartOffset
 *
 *   turnCurlPage(forward: Boolean)       // simulation-mode chapter boundary + regular turn
 *   resolveCurlTargetIndex(anim): Int    // page index after a curl animation
 */
class PageTurnController(
    private val mainHandler: Handler,
    private val host: NativeReaderView,
) {

    // ─── Public animation state ─────────────────────────────────────────────────────────────

    var dragOffset = 0f
    var isInteractiveDragging = false
    var isChapterTurning = false
    var awaitingChapterReload = false
    var animTargetPageIndex: Int? = null
    var pendingSettleTargetOffset: Float = 0f
    var pendingSettleStartOffset: Float = 0f
    var touchStartX = 0f
    var touchStartY = 0f

    // ─── Internal state ─────────────────────────────────────────────────────────

    private var animationToken = 0
    private var pendingCallback: Runnable? = null

    /** True while a turn or snap-back animation is running. */
    val isAnimating: Boolean get() = pendingCallback != null

    // ─── Animation entry points ─────────────────────────────────────────────────────────

    /**
     * Animate dragOffset from fromOffset to targetOffset over durationMs, then
     * reset dragOffset to 0 and call onEnd.
     */
    private fun animateTo(fromOffset: Float, targetOffset: Float, durationMs: Long, onEnd: () -> Unit) {
        animateTo(fromOffset, targetOffset, durationMs, true, onEnd)
    }

    /**
     * Animate dragOffset (ease-out) from fromOffset to targetOffset over durationMs.
     * At the end dragOffset is reset to 0 when resetOffsetOnEnd is set, the host
     * refreshes its page state and onEnd is called.
     */
    private fun animateTo(
        fromOffset: Float,
        targetOffset: Float,
        durationMs: Long,
        resetOffsetOnEnd: Boolean,
        onEnd: () -> Unit,
    ) {
        // Bumping the token first makes any frame runnable still queued from an earlier animation
        // return at its token check, so two animations never write dragOffset at once.
        cancelPendingAnimation()
        val token = animationToken
        val startTime = System.currentTimeMillis()
        val anim = object : Runnable {
            override fun run() {
                if (token != animationToken) return
                val elapsed = System.currentTimeMillis() - startTime
                val t = (elapsed.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
                // easeOutQuad starts fast and slows at the end. For example, t = 0.5 gives eased =
                // 0.75, so three quarters of the distance is covered halfway through the duration.
                val eased = 1f - (1f - t) * (1f - t)   // easeOutQuad
                dragOffset = fromOffset + (targetOffset - fromOffset) * eased
                host.invalidate()
                // Each frame reposts itself with no delay, so the step rate follows the main
                // looper. Progress comes from wall-clock time, not from the number of frames.
                if (t < 1f) mainHandler.post(this) else {
                    if (resetOffsetOnEnd) dragOffset = 0f
                    pendingCallback = null
                    // The target index is cleared and the host refreshed before onEnd runs, so
                    // onEnd sees a settled state and can set new values.
                    animTargetPageIndex = null; host.adManager.syncAdVisibility(); onEnd()
                }
            }
        }
        pendingCallback = anim
        mainHandler.post(anim)
    }

    /**
     * Animate to -viewWidth, then report the chapter end and request the next chapter.
     * If a chapter turn is already running, animate back to zero instead.
     */
    fun animateChapterTurnForward(fromOffset: Float) {
        // A second chapter turn while one is already running only settles the drag back to zero.
        // It never sends a second chapter request.
        if (isChapterTurning) { animateBackToZero(); return }
        animTargetPageIndex = null
        // With resetOffsetOnEnd false, the page stays pushed fully off-screen at -viewWidth after
        // the animation, instead of snapping back while the next chapter loads.
        animateTo(fromOffset, -host.viewWidth.toFloat(), 220L, false) {
            isChapterTurning = true
            host.sendEvent("onChapterEnd", Arguments.createMap())
            host.sendEvent("onNextChapterReq", Arguments.createMap())
        }
    }

    /**
     * Animate to +viewWidth, then request the previous chapter.
     * If a chapter turn is already running, animate back to zero instead.
     */
    fun animateChapterTurnBackward(fromOffset: Float) {
        if (isChapterTurning) { animateBackToZero(); return }
        animTargetPageIndex = null
        animateTo(fromOffset, host.viewWidth.toFloat(), 220L, false) {
            isChapterTurning = true
            host.sendEvent("onPrevChapterReq", Arguments.createMap())
        }
    }

    /** Animate dragOffset back to zero. */
    fun animateBackToZero() {
        // Offsets under one pixel are snapped to zero without starting an animation.
        if (Math.abs(dragOffset) < 1f) { dragOffset = 0f; host.invalidate(); return }
        animateTo(dragOffset, 0f, 180L) {}
    }

    /**
     * Animate a full-page turn, then commit the (clamped) index change and
     * trigger the repaint.
     */
    fun animatePageTurn(targetIndex: Int, fromOffset: Float) {
        // A target equal to the current index is treated as backward and slides to +viewWidth.
        val targetOffset = if (targetIndex > host.currentPageIndex)
            -host.viewWidth.toFloat() else host.viewWidth.toFloat()
        animateTo(fromOffset, targetOffset, 220L) {
            // The index is clamped when the animation ends, not when it starts. An empty page list
            // always yields index 0.
            val safeIndex = if (host.pages.isNotEmpty())
                targetIndex.coerceIn(0, host.pages.size - 1) else 0
            host.currentPageIndex = safeIndex
            host.adManager.syncAdVisibility()
            host.invalidate()
            host.notifyPageState()
        }
        // This must come after animateTo, because animateTo cancels the pending animation and that
        // clears animTargetPageIndex.
        animTargetPageIndex = targetIndex
    }

    /** Cancel any running animation, clear its callback and the target page index. */
    fun cancelPendingAnimation() {
        animationToken++
        pendingCallback?.let { mainHandler.removeCallbacks(it) }
        pendingCallback = null
        animTargetPageIndex = null
    }

    // ─── Drag resistance ────────────────────────────────────────────────────────

    /**
     * Apply elastic resistance to the horizontal drag delta at boundaries.
     *
     * Logic:
     *   - If the host reports the start of the book, cancel all rightward
     *     drag (dx > 0) entirely.
     *   - On the first page without a previous chapter, or on the last page
     *     without a next chapter, apply 0.3x resistance.
     */
    fun applyDragResistance(startX: Float, startY: Float, currentX: Float): Float {
        val dx = currentX - startX
        val atFirstPage = host.currentPageIndex == 0
        val atLastPage = host.pages.isNotEmpty() && host.currentPageIndex == host.pages.size - 1
        return when {
            // This check runs first, so at the start of the book a rightward drag is fully blocked
            // rather than just damped.
            host.isCoverPageShowing() && dx > 0f -> 0f
            // A drag with no chapter beyond it moves at 0.3x. For example, a 100px finger move
            // shifts the page 30px.
            atFirstPage && dx > 0f && !host.hasPrevChapter -> dx * 0.30f
            atLastPage && dx < 0f && !host.hasNextChapter -> dx * 0.30f
            else -> dx
        }
    }

    // ─── Curl page turn ───────────────────────────────────────────────────────────

    /**
     * Simulation-mode (PageCurlAnimation) page turn (forward=true for next,
     * false for previous). Handles page-boundary chapter turns.
     */
    fun turnCurlPage(forward: Boolean) {
        if (host.pages.isEmpty()) return
        val mode = host.curlMode ?: return

        // Make sure the curl animation exists before it is configured.
        mode.ensureSimAnim()

        val anim = mode.getSimAnim() ?: return

        // Page-boundary chapter turn
        if (forward && host.currentPageIndex >= host.pages.size - 1) {
            if (host.hasNextChapter) {
                val direction = PageAnimation.Direction.NEXT
                // The start point sits one pixel inside the bottom-right corner. Only prepareTurn
                // runs here, and startAnim is not called.
                anim.setStartPoint(host.viewWidth.toFloat() - 1f, host.viewHeight.toFloat() - 1f); anim.setDirection(direction)
                anim.prepareTurn()
                isChapterTurning = true
                host.sendEvent("onChapterEnd", Arguments.createMap())
                host.sendEvent("onNextChapterReq", Arguments.createMap())
                host.invalidate()
            }
            // Moving forward from the last page never turns a page. With no next chapter it does
            // nothing at all.
            return
        } else if (!forward && host.currentPageIndex <= 0) {
            if (host.isCoverPageShowing() || !host.hasPrevChapter) return
            val direction = PageAnimation.Direction.PRE
            anim.setStartPoint(1f, host.viewHeight.toFloat() - 1f); anim.setDirection(direction)
            anim.prepareTurn()
            isChapterTurning = true
            host.sendEvent("onPrevChapterReq", Arguments.createMap())
            host.invalidate(); return
        }

        // Regular page turn
        val direction = if (forward) PageAnimation.Direction.NEXT else PageAnimation.Direction.PRE
        val sx = if (forward) host.viewWidth.toFloat() else 0f; val sy = host.viewHeight.toFloat()
        // The touch point equals the start point at the bottom corner, so the curl begins flat.
        val ex = sx; val ey = sy
        anim.setStartPoint(sx, sy); anim.setTouchPoint(ex, ey)
        anim.setDirection(direction)
        anim.prepareTurn(); anim.startAnim()
        host.invalidate()
    }

    /** Determine target page index after a sim-mode animation completes. */
    fun resolveCurlTargetIndex(anim: PageCurlAnimation): Int {
        // A cancelled curl keeps the current page.
        if (anim.isCancelled()) return host.currentPageIndex
        return when (anim.getDirection()) {
            // This result is not clamped and can equal pages.size after the last page.
            PageAnimation.Direction.NEXT -> host.currentPageIndex + 1
            // From page 0 this returns -1 rather than a valid page index.
            PageAnimation.Direction.PRE -> if (
                host.currentPageIndex <= 0
            ) -1 else host.resolvePageIndex(host.currentPageIndex - 1)
            else -> host.currentPageIndex
        }
    }
}
