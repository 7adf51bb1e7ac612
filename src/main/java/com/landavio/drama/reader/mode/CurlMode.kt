/*
 * Drives the curl page turn for NativeReaderView: it lazily builds one PageCurlAnimation, feeds it
 * touches, and paints the current page from a small bitmap cache whenever no curl is running.
 * Touches run through onTouchEvent, which handles selection handles, long-press word selection,
 * horizontal drags that start the curl, and taps that turn pages or emit onTapCenter. Drawing runs
 * through draw and then drawContent. The host's currentPageIndex, pendingChapterLanding,
 * isDragging, activeHandle and long-press fields are shared state. A finished curl changes the
 * page only inside advanceSimAnim, so that method must be called on each frame while the curl
 * runs.
 */
package com.landavio.drama.reader.mode

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.Arguments
import com.landavio.drama.reader.NativeReaderView
import com.landavio.drama.reader.animation.PageAnimation
import com.landavio.drama.reader.animation.PageCurlAnimation
import app.reader.model.Page

class CurlMode(private val host: NativeReaderView) {
    /**
     * Built once by ensureSimAnim and then reused, and it stays null until the view has a positive
     * width and height.
     */
    private var simAnim: PageCurlAnimation? = null
    /**
     * Set when a horizontal move passes touch slop and starts the curl, and cleared on UP or
     * CANCEL; host.isDragging mirrors it.
     */
    private var dragging = false

    // 位图缓存：index -> bitmap（最多缓存 3 页）
    private val bitmapCache = mutableMapOf<Int, Bitmap>()
    /**
     * Cached bitmaps are keyed by index into host.pages, so they go stale when the page list or
     * page content changes; NoneMode clears the cache after every page move.
     */
    fun clearBitmapCache() { bitmapCache.clear() }

    /**
     * Taps and goNext/goPrev go through pageTurn instead of driving the animation by touch.
     */
    private fun turnPage(forward: Boolean) = host.pageTurn.turnCurlPage(forward)

    /** drawContent：绘制内容（供 draw() 调用） */
    private fun drawContent(canvas: Canvas) {
        if (host.pages.isEmpty()) return
        canvas.drawColor(host.palette.bgColor)
        // The curl's bitmaps match the view size, so on a zero-sized view simAnim stays null and
        // only the background is painted.
        ensureSimAnim()
        val anim = simAnim
        // While a curl runs, the animation paints both pages itself and the static page is
        // skipped.
        if (anim != null && anim.isRunning()) {
            anim.draw(canvas)
            return
        }
        // 章节加载中 + simAnim 已结束：画 simAnim 缓存的 bitmap 避免闪烁
        if (host.pendingChapterLanding) {
            val cachedBitmap = simAnim?.getBitmap()
            if (cachedBitmap != null) {
                canvas.drawBitmap(cachedBitmap, 0f, 0f, null)
            }
            return
        }
        // An out-of-range currentPageIndex yields null, which leaves only the background.
        val page = host.pages.getOrNull(host.currentPageIndex)
        val adView = if (page?.isAd == true) host.adManager.adContainer else null
        // The cached bitmap is skipped only for an ad page whose ad container exists and is
        // visible; every other page is drawn from the cache.
        if (page?.isAd != true || adView == null || adView.visibility != View.VISIBLE) {
            getPageBitmap(host.currentPageIndex)?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        }
        // Header, footer, highlights and markers are painted over the bitmap on every draw and are
        // never baked into the cached image.
        page?.let { p ->
            val px = host.contentPadding.left.toFloat()
            val py = host.contentPadding.top.toFloat()
            host.commentRenderer.drawPageHeader(canvas, p, px, py)
            host.commentRenderer.drawPageFooter(canvas, p, px, py)
            host.commentRenderer.drawCommentHighlights(canvas, p, px, py)
            host.commentRenderer.drawCommentMarkers(canvas, p, px, py)
        }
    }

    // ── 仿真动画 + 触摸 ──

    /** 动画推进一帧. 调用时动画在进行中则返回 true */
    fun advanceSimAnim(): Boolean {
        // False means there is no running curl to advance.
        val anim = simAnim ?: return false
        if (!anim.isRunning()) return false
        anim.advance()
        // The frame that stops the animation is the only place the outcome is committed. Example:
        // with 5 pages on index 4, a target of 5 is past the end, so with a next chapter the
        // landing flag is set and both events are emitted; without one, the view only redraws.
        if (!anim.isRunning()) {
            val targetIdx = getTargetPageIndex(anim)
            host.clearSelection()
            // An in-range target moves the page. Past the end requests the next chapter, and below
            // zero requests the previous one, each only when it exists. Otherwise it only redraws.
            if (targetIdx >= 0 && targetIdx < host.pages.size && targetIdx != host.currentPageIndex) {
                host.currentPageIndex = targetIdx
                host.notifyPageState()
            } else if (targetIdx >= host.pages.size && host.hasNextChapter) {
                // While this flag is set, drawContent shows the curl's last bitmap and ACTION_DOWN
                // only records the start point.
                host.pendingChapterLanding = true
                host.emitEvent("onChapterEnd", Arguments.createMap())
                host.emitEvent("onNextChapterReq", Arguments.createMap())
            } else if (targetIdx < 0 && host.hasPrevChapter) {
                host.pendingChapterLanding = true
                host.emitEvent("onPrevChapterReq", Arguments.createMap())
            }
            host.invalidate()
        }
        // This also returns true on the frame that finished the animation.
        return true
    }

    /** 计算仿真动画的目标页索引 */
    fun getTargetPageIndex(anim: PageCurlAnimation): Int = host.pageTurn.resolveCurlTargetIndex(anim)

    /** draw：绘制内容 */
    fun draw(canvas: Canvas) {
        drawContent(canvas)
    }

    fun ensureSimAnim() {
        if (simAnim != null) return
        if (host.viewWidth <= 0 || host.viewHeight <= 0) return

        val anim = PageCurlAnimation(
            host.viewWidth, host.viewHeight, 0, 0, host, PageCallback()
        )
        // The drawer fills bitmap1 with isCurrent true and bitmap2 with false, and it picks the
        // target page from the direction at draw time.
        anim.setContentDrawer { bitmap, isCurrent ->
            val dir = anim.getDirection()
            val pageToDraw: Page? = if (isCurrent) {
                // bitmap1 (起始页): 当前页
                host.pages.getOrNull(host.currentPageIndex)
            } else {
                // bitmap2 (目标页): 根据方向取邻页
                when (dir) {
                    PageAnimation.Direction.PRE -> {
                        // 向后翻：目标页 = 上一页
                        val target = if (host.currentPageIndex > 0) host.resolvePageIndex(host.currentPageIndex - 1) else -1
                        if (target >= 0 && target < host.pages.size) {
                            host.pages.getOrNull(target)
                        } else if (host.prevChapterPages.isNotEmpty()) {
                            host.prevChapterPages.lastOrNull()  // 目标页 = 上一章最后一页
                        } else if (host.hasPrevChapter) {
                            null  // 上一章数据未就绪
                        } else {
                            host.pages.getOrNull(host.currentPageIndex)  // 回退
                        }
                    }
                    else -> {
                        // 其他方向: 目标页 = 下一页
                        host.pages.getOrNull(host.currentPageIndex + 1)
                            ?: host.nextChapterPages.firstOrNull()
                            ?: host.pages.getOrNull(host.currentPageIndex)
                    }
                }
            }

            if (pageToDraw != null) {
                // 绘制真实页面内容
                val c = Canvas(bitmap)
                // bgPaint is shared with the host, so its colour is reset before each fill.
                host.bgPaint.color = host.palette.bgColor
                c.drawRect(0f, 0f, host.viewWidth.toFloat(), host.viewHeight.toFloat(), host.bgPaint)
                if (pageToDraw.isCover) {
                    host.drawCoverPage(c)
                } else if (pageToDraw.isAd) {
                    val adView = host.adManager.adView
                    val adContainer = host.adManager.adContainer
                    if (adView != null && adContainer != null && adView.width > 0 && adView.height > 0) {
                        c.save()
                        // An ad view is painted at its offset inside its container and only after
                        // it has a positive laid-out size.
                        c.translate((adContainer.left + adView.left).toFloat(), (adContainer.top + adView.top).toFloat())
                        adView.draw(c)
                        c.restore()
                    } else {
                        host.pageRenderer.drawLoadingText(c, "广告加载中…", 15f)
                    }
                } else {
                    host.pageRenderer.drawPageBody(c, pageToDraw, host.contentPadding.left.toFloat(), host.contentPadding.top.toFloat())
                    host.pageRenderer.drawPageOverlay(c, pageToDraw, host.contentPadding.left.toFloat(), host.contentPadding.top.toFloat())
                    host.commentRenderer.drawPageComments(c, pageToDraw, host.contentPadding.left.toFloat(), host.contentPadding.top.toFloat())
                    // drawEndDiscussionBox tests the current page index, so, as in horizontal mode, it
                    // is drawn on the current page only and not on the page revealed.
                    if (isCurrent) host.commentRenderer.drawEndDiscussionBox(c, pageToDraw, host.contentPadding.left.toFloat(), host.contentPadding.top.toFloat())
                }
            } else {
                // pageToDraw 为 null（上一章数据未就绪），画占位
                val c = Canvas(bitmap)
                host.bgPaint.color = host.palette.bgColor
                c.drawRect(0f, 0f, host.viewWidth.toFloat(), host.viewHeight.toFloat(), host.bgPaint)
                host.pageRenderer.drawLoadingText(c, "加载中…", 15f)
            }
        }
        // This is assigned only after the drawer is installed, so a non-null simAnim always has
        // one.
        simAnim = anim
    }

    /** 获取指定页的 Bitmap（带缓存） */
    fun getPageBitmap(index: Int): Bitmap? {
        // Out-of-range indices return null and are never cached.
        if (index < 0 || index >= host.pages.size) return null
        bitmapCache[index]?.let { return it }
        // At most three entries are kept. Example: with {2,3,4} cached, current page 3, and 5
        // requested, keys 2 and 4 tie at distance 1; mutableMapOf keeps insertion order and
        // maxByOrNull keeps the first maximum, so 2 is evicted.
        if (bitmapCache.size >= 3) {
            // 淘汰离当前页最远的缓存
            val farIndex = bitmapCache.keys.maxByOrNull { Math.abs(it - host.currentPageIndex) } ?: return null
            bitmapCache.remove(farIndex)
        }
        val bmp = renderPageToBitmap(host.pages[index])
        // A failed render is not cached, so the next draw tries again.
        if (bmp != null) bitmapCache[index] = bmp
        return bmp
    }

    fun isDragging(): Boolean = dragging
    fun getSimAnim(): PageCurlAnimation? = simAnim

    // ── 触摸 ──

    fun onTouchEvent(ev: MotionEvent): Boolean {
        // Every event is reported as consumed, even when nothing is done with it.
        if (host.pages.isEmpty()) return true
        ensureSimAnim()
        val anim = simAnim ?: return true

        // While a handle is held, each non-DOWN event moves or releases it. UP also reports the
        // selection, and CANCEL only releases the handle.
        if (host.isSelectionActive() && host.activeHandle != 0 && ev.actionMasked != MotionEvent.ACTION_DOWN) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> { host.moveActiveHandle(ev.x, ev.y); return true }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { host.activeHandle = 0; if (ev.actionMasked == MotionEvent.ACTION_UP) host.notifySelection(); return true }
            }
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // During a chapter landing, DOWN records only the start point: no long press is
                // armed and the curl is not given the touch.
                if (host.pendingChapterLanding) { host.touchStartX = ev.x; host.touchStartY = ev.y; return true }
                host.touchStartX = ev.x; host.touchStartY = ev.y; dragging = false
                host.clearLongPress()
                if (host.isSelectionActive()) {
                    val handle = host.hitTestHandle(ev.x, ev.y)
                    // Touching a handle grabs it and stops the parent from intercepting the
                    // gesture; touching anywhere else drops the selection.
                    if (handle != 0) { host.activeHandle = handle; host.notifySelection("dragging"); host.parent?.requestDisallowInterceptTouchEvent(true); return true }
                    host.clearSelection()
                }
                host.longPressX = ev.x; host.longPressY = ev.y
                // After longPressTimeout this selects the word at the down point, unless
                // clearLongPress runs first on movement past slop, UP or CANCEL.
                host.longPressCheck = Runnable { host.selectWordAt(host.longPressX, host.longPressY) }
                host.mainHandler.postDelayed(host.longPressCheck!!, host.longPressTimeout)
                // The curl gets every accepted DOWN, so it holds the start point before the
                // direction is known.
                anim.onTouch(ev)
            }

            MotionEvent.ACTION_MOVE -> {
                if (host.isSelectionActive() && host.activeHandle == 0) {
                    // A move can also grab a handle, not only a down.
                    val handle = host.pageHandleAt(ev.x, ev.y)
                    if (handle != 0) { host.activeHandle = handle; host.parent?.requestDisallowInterceptTouchEvent(true); host.moveActiveHandle(ev.x, ev.y); return true }
                }
                val dx = ev.x - host.touchStartX; val dy = ev.y - host.touchStartY
                if (Math.abs(dx) > host.touchSlop || Math.abs(dy) > host.touchSlop) host.clearLongPress()
                // Example: with slop 8, dx -20 and dy 5 start a NEXT curl. A rightward drag on the
                // cover page is ignored because there is no earlier page to reveal.
                if (!dragging && Math.abs(dx) > host.touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    if (host.isCoverPageShowing() && dx > 0) { host.clearLongPress(); return true }
                    dragging = true
                    host.isDragging = true
                    host.parent?.requestDisallowInterceptTouchEvent(true)
                    // A leftward drag turns forward and a rightward drag turns back.
                    anim.setDirection(if (dx < 0) PageAnimation.Direction.NEXT
                    else PageAnimation.Direction.PRE)
                    anim.start()
                }
                if (dragging) {
                    anim.onTouch(ev)
                    host.invalidate()
                }
            }

            MotionEvent.ACTION_UP -> {
                host.clearLongPress()
                if (dragging) {
                    // 先 onTouch 再设 dragging=false
                    anim.onTouch(ev)
                    dragging = false
                    host.isDragging = false
                    host.invalidate()
                    return true
                }
                // With a selection shown, a tap only reports the selection again and never turns a
                // page.
                if (host.isSelectionActive() && host.activeHandle == 0) { host.notifySelection(); return true }
                if (!dragging) {
                    if (host.handleTap(ev.x, ev.y)) return true
                    // The view is split into thirds. Example at 1080x1920: edgeW is 360 and edgeH
                    // is 640. The centre cell emits onTapCenter in density-independent units, x >
                    // 720 turns forward, and x < 360 turns back, while the top and bottom middle
                    // cells do nothing.
                    val edgeW = host.viewWidth / 3f; val edgeH = host.viewHeight / 3f
                    if (ev.x >= edgeW && ev.x <= host.viewWidth - edgeW && ev.y >= edgeH && ev.y <= host.viewHeight - edgeH) {
                        val data = Arguments.createMap(); data.putDouble("x", (ev.x / host.density).toDouble()); data.putDouble("y", (ev.y / host.density).toDouble()); host.emitEvent("onTapCenter", data); return true
                    }
                    if (ev.x > host.viewWidth - edgeW) turnPage(true) else if (ev.x < edgeW) turnPage(false)
                    return true
                }
            }

            // CANCEL resets all touch state, and the curl receives the event only if a drag had
            // started it.
            MotionEvent.ACTION_CANCEL -> { host.clearLongPress(); host.activeHandle = 0; if (dragging) anim.onTouch(ev); dragging = false; host.isDragging = false }
        }
        return true
    }

    // ── 翻页 / 触摸入口 ──

    fun goNext() = turnPage(true)
    fun goPrev() = turnPage(false)

    fun handleTouch(ev: MotionEvent): Boolean = onTouchEvent(ev)

    // ── 渲染辅助 ──

    fun renderPageToBitmap(page: Page): Bitmap? {
        // The whole page is rendered at view size with the same cover, ad and body branches as the
        // curl drawer. On OutOfMemoryError it returns null, and that page then shows as blank.
        return try {
            val bmp = Bitmap.createBitmap(host.viewWidth, host.viewHeight, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            host.bgPaint.color = host.palette.bgColor
            c.drawRect(0f, 0f, host.viewWidth.toFloat(), host.viewHeight.toFloat(), host.bgPaint)
            if (page.isCover) {
                host.drawCoverPage(c)
            } else if (page.isAd) {
                val adView = host.adManager.adView
                val adContainer = host.adManager.adContainer
                if (adView != null && adContainer != null && adView.width > 0 && adView.height > 0) {
                    c.save()
                    c.translate((adContainer.left + adView.left).toFloat(), (adContainer.top + adView.top).toFloat())
                    adView.draw(c)
                    c.restore()
                } else {
                    host.pageRenderer.drawLoadingText(c, "广告加载中…", 15f)
                }
            } else {
                val cx = host.contentPadding.left.toFloat()
                val cy = host.contentPadding.top.toFloat()
                host.pageRenderer.drawPageBody(c, page, cx, cy)
                host.pageRenderer.drawPageOverlay(c, page, cx, cy)
                host.commentRenderer.drawPageComments(c, page, cx, cy)
                host.commentRenderer.drawEndDiscussionBox(c, page, cx, cy)
            }
            bmp
        } catch (e: OutOfMemoryError) { Log.w("NativeReaderView", "renderPageToBitmap OOM, page will show blank"); null }
    }
}
