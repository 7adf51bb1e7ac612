/*
 * Draws the current reader page and turns touch gestures into page turns, selection-handle drags,
 * long-press word selection and tap-zone actions, keeping almost all of its state on the host
 * view. Subclasses supply only usesDragTranslation and drawDragOverlay, which draw uses to decide
 * whether the page layer slides with dragOffset and what is painted on top after that layer is
 * restored. onTouchEvent records the start point on DOWN and turns a mostly horizontal move past
 * touchSlop into a drag that updates dragOffset. On UP it picks a forward or backward turn, a
 * chapter drag, a settle, or handleTap. goNext and goPrevious repeat the UP branching for taps and
 * can be overridden.
 */
package com.landavio.drama.reader.mode

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.facebook.react.bridge.Arguments
import com.landavio.drama.reader.NativeReaderView
import kotlin.math.abs

/** 翻页动画处理器基类 —— 模板方法模式。
 *
 *  公共逻辑（触摸事件分发、长按检测、点选处理）放在基类，
 *  子类只负责绘制差异（dragOffset 是否参与 canvas.translate、覆盖层内容）。
 */
abstract class PageTouchHandler(protected val host: NativeReaderView) {

    /**
     * When true, draw shifts the whole page layer sideways by host.dragOffset, and the shift is
     * undone by the canvas.restore that comes before drawDragOverlay.
     */
    protected abstract fun usesDragTranslation(): Boolean
    /**
     * Called only while dragOffset is nonzero and after the shifted layer is restored, so it
     * paints in unshifted view coordinates.
     */
    protected abstract fun drawDragOverlay(canvas: Canvas)

    /**
     * Handles three page kinds: ad, cover and content. Each branch restores the outer save once
     * before its overlays, so the canvas save count is balanced on every return.
     */
    fun draw(canvas: Canvas) {
        if (host.pages.isEmpty()) return
        // The index is clamped, so an out-of-range currentPageIndex still draws an end page; for
        // example, index 7 with 5 pages draws page 4.
        val page = host.pages[host.currentPageIndex.coerceIn(0, host.pages.size - 1)]
        val x = host.contentPadding.left.toFloat()
        val y = host.contentPadding.top.toFloat()

        canvas.save()
        if (usesDragTranslation()) {
            canvas.translate(host.dragOffset, 0f)
        }

        // The fill happens inside the shifted layer, so during a slide the background moves with
        // the page.
        canvas.drawColor(host.palette.bgColor)

        // 广告页
        if (page.isAd) {
            // The ad view is painted only when the ad manager says touches are blocked; otherwise
            // the ad page shows only the background.
            val shouldBlock = host.adManager.shouldBlockTouch()
            if (shouldBlock) {
                val adView = host.adManager.getDisplayedView()
                if (adView != null) {
                    // 按本页尺寸测量广告 view
                    val vw = host.viewWidth
                    // The height is what lies below the top padding, while the width is the full
                    // view, so a narrower ad is centred below.
                    val vh = host.viewHeight - host.contentPadding.top
                    // Measuring is skipped before the view has a size, and the ad keeps whatever
                    // layout it already had.
                    if (vw > 0 && vh > 0) {
                        adView.measure(
                            View.MeasureSpec.makeMeasureSpec(vw, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(vh, View.MeasureSpec.AT_MOST),
                        )
                        adView.layout(0, 0, adView.measuredWidth, adView.measuredHeight)
                    }
                    // A zero measured width means the ad has not been laid out, so nothing is
                    // drawn for it this frame.
                    if (adView.measuredWidth > 0) {
                        canvas.save()
                        // For example, vw 1080 with an ad 1000 wide gives adX 40.
                        val adX = (vw - adView.width) / 2f   // 水平居中
                        canvas.translate(adX, y)
                        adView.draw(canvas)
                        canvas.restore()
                    }
                } else {
                    canvas.save()
                    canvas.translate(0f, y)
                    host.pageRenderer.drawLoadingText(canvas, "广告加载中…", 15f)
                    canvas.restore()
                }
            }
            // The outer save is closed before the overlays, so neither the drag overlay nor the
            // comment overlay is shifted by dragOffset.
            canvas.restore()
            if (host.dragOffset != 0f) drawDragOverlay(canvas)
            host.commentRenderer.drawOverlay(canvas)
            // 广告容器缺失或不可见时重新展示广告
            if (shouldBlock) {
                val container = host.adManager.adContainer
                if (container == null || container.getVisibility() != View.VISIBLE) host.adManager.showAdForCurrentPage()
            }
            // This runs on every ad-page draw, whether or not touches are blocked.
            host.adManager.updateAdVisibility()
            return
        }

        // 封面页：由宿主绘制，包在 save/restore 内随 dragOffset 位移
        if (page.isCover) {
            host.drawCoverPage(canvas)
            canvas.restore()
            if (host.dragOffset != 0f) drawDragOverlay(canvas)
            return
        }

        // 内容页
        host.pageRenderer.drawPageBody(canvas, page, x, y)
        host.commentRenderer.drawPageHeader(canvas, page, x, y)
        host.commentRenderer.drawPageFooter(canvas, page, x, y)
        host.commentRenderer.drawPageComments(canvas, page, x, y)
        host.commentRenderer.drawEndDiscussionBox(canvas, page, x, y)
        host.commentRenderer.drawCommentMarkers(canvas, page, x, y)
        host.pageRenderer.drawPageOverlay(canvas, page, x, y)
        canvas.restore()
        if (host.dragOffset != 0f) {
            drawDragOverlay(canvas)
        }
        // Content pages also refresh ad visibility, but cover pages return before reaching this
        // call.
        host.adManager.updateAdVisibility()
    }

    /**
     * Returns true for every event, so the view keeps getting the whole gesture even when no
     * branch acts on it.
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 等待章节落定时只记录起点
                if (host.pendingChapterLanding) {
                    host.touchStartX = ev.x
                    host.touchStartY = ev.y
                    host.isDragging = false
                    return true
                }
                // 结束进行中的动画，并把动画目标页落为当前页
                host.finishAnimation()
                host.touchStartX = ev.x
                host.touchStartY = ev.y
                host.dragOffset = 0f
                host.isDragging = false
                host.clearLongPress()

                // 已有选区：按到手柄则开始拖动手柄
                if (host.isSelectionActive()) {
                    val handle = host.hitTestHandle(ev.x, ev.y)
                    // Zero means no handle was hit.
                    if (handle != 0) {
                        host.activeHandle = handle
                        host.notifySelection("dragging")
                        // This keeps parent containers from intercepting the handle drag.
                        host.parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                    // 手柄外点击：清除旧选区，继续走正常长按流程（新选）
                    host.clearSelection()
                }
                // 记录位置，延迟判定长按
                host.longPressX = ev.x
                host.longPressY = ev.y
                // The runnable reads longPressX and longPressY when it fires. MOVE past touchSlop,
                // UP and CANCEL each call clearLongPress.
                host.longPressCheck = Runnable {
                    host.selectWordAt(host.longPressX, host.longPressY)
                }
                host.mainHandler.postDelayed(host.longPressCheck!!, host.longPressTimeout)

                // VelocityTracker 在整个滑动期间采样速度（fling 需要）
                host.velocityTracker?.clear()
                // A new tracker is obtained on each DOWN, and UP and CANCEL recycle it and null
                // the field.
                host.velocityTracker = VelocityTracker.obtain()
                host.velocityTracker?.addMovement(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                // 正在拖动的手柄跟随手指
                if (host.isSelectionActive() && host.activeHandle != 0) {
                    host.moveActiveHandle(ev.x, ev.y)
                    return true
                }
                // 手指在手柄上：开始拖动
                if (host.isSelectionActive() && host.activeHandle == 0) {
                    // DOWN clears any selection it did not hit, so a selection here usually comes
                    // from the long press firing mid-gesture. This lets the same finger go
                    // straight into a handle drag.
                    val handle = host.pageHandleAt(ev.x, ev.y)
                    if (handle != 0) {
                        host.activeHandle = handle
                        host.parent?.requestDisallowInterceptTouchEvent(true)
                        host.moveActiveHandle(ev.x, ev.y)
                        return true
                    }
                }
                val dx = ev.x - host.touchStartX
                val dy = ev.y - host.touchStartY
                // 手指移动超过阈值，取消长按
                if (abs(dx) > host.touchSlop || abs(dy) > host.touchSlop) {
                    host.clearLongPress()
                }
                // A drag starts only when horizontal travel exceeds touchSlop and is larger than
                // vertical travel. With slop 16, dx 30 and dy 10 starts a drag, but dx 20 and dy
                // 40 does not, so parents are not blocked from vertical gestures.
                if (!host.isDragging && abs(dx) > host.touchSlop && abs(dx) > abs(dy)) {
                    host.isDragging = true
                    host.parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (host.isDragging) {
                    // The host derives the offset from the start point and the current x, rather
                    // than setting it to raw dx.
                    host.dragOffset = host.computeDragOffset(host.touchStartX, host.touchStartY, ev.x)
                    host.velocityTracker?.addMovement(ev)
                    host.invalidate() // 立即重绘跟手
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                host.clearLongPress()
                // 结束手柄拖动
                if (host.isSelectionActive() && host.activeHandle != 0) {
                    host.activeHandle = 0
                    host.notifySelection()
                    host.velocityTracker?.recycle()
                    host.velocityTracker = null
                    return true
                }
                // 已有选区：吞掉 UP，不触发翻页
                if (host.isSelectionActive()) {
                    host.notifySelection()
                    host.velocityTracker?.recycle()
                    host.velocityTracker = null
                    return true
                }
                if (host.isDragging) {
                    val dx = ev.x - host.touchStartX
                    host.velocityTracker?.addMovement(ev)
                    // Velocity is in pixels per second and capped at maximumFlingVelocity.
                    host.velocityTracker?.computeCurrentVelocity(1000, host.maximumFlingVelocity)
                    val vx = host.velocityTracker?.xVelocity ?: 0f
                    // A turn needs travel past a quarter of the width, or any travel plus a fling
                    // in the same direction. On a 1080-wide view the threshold is 270, so dx -100
                    // turns forward only if vx is below -minimumFlingVelocity.
                    val threshold = host.viewWidth / 4f
                    val fastLeft = vx < -host.minimumFlingVelocity
                    val fastRight = vx > host.minimumFlingVelocity
                    when {
                        // Leftward motion moves forward: first within the chapter, then into the
                        // next chapter through startPageDrag, and otherwise it settles back and
                        // emits onChapterEnd.
                        dx < -threshold || (dx < 0 && fastLeft) -> {
                            if (host.currentPageIndex < host.pages.size - 1) {
                                host.startPageTurnTo(host.currentPageIndex + 1, host.dragOffset)
                            } else if (host.hasNextChapter) {
                                host.startPageDrag(host.dragOffset)
                            } else {
                                host.settlePageTurn()
                                host.emitEvent("onChapterEnd", Arguments.createMap())
                            }
                        }
                        dx > threshold || (dx > 0 && fastRight) -> {
                            if (host.currentPageIndex > 0) {
                                // A negative result from resolvePageIndex means no page is usable
                                // here, so the reader falls back to the previous chapter.
                                val prevIdx = host.resolvePageIndex(host.currentPageIndex - 1)
                                if (prevIdx >= 0) {
                                    host.startPageTurnTo(prevIdx, host.dragOffset)
                                } else {
                                    if (host.hasPrevChapter) {
                                        host.releasePageDrag(host.dragOffset)
                                    } else {
                                        host.settlePageTurn()
                                    }
                                }
                            } else {
                                if (host.hasPrevChapter) {
                                    host.releasePageDrag(host.dragOffset)
                                } else {
                                    host.settlePageTurn()
                                }
                            }
                        }
                        else -> {
                            // Too little travel with no fling springs the page back.
                            host.settlePageTurn()
                        }
                    }
                    host.isDragging = false
                } else {
                    // A gesture that never became a horizontal drag counts as a tap.
                    handleTap(ev.x, ev.y)
                }
                host.velocityTracker?.recycle()
                host.velocityTracker = null
            }
            MotionEvent.ACTION_CANCEL -> {
                host.clearLongPress()
                // 取消时清除拖动状态，避免残留
                host.activeHandle = 0
                if (host.isDragging) {
                    host.settlePageTurn()
                    host.isDragging = false
                }
                host.velocityTracker?.recycle()
                host.velocityTracker = null
            }
        }
        return true
    }

    // ---- 点选区域判定 ----

    /** 点选分区处理：宿主未消费时，正中区弹菜单，右侧下一页，左侧上一页。 */
    private fun handleTap(x: Float, y: Float) {
        // The host handler runs first, and a true result skips zone handling.
        if (host.handleTap(x, y)) return
        // The zones are thirds. The centre cell of a 3x3 grid emits onTapCenter, the right third
        // goes next and the left third goes previous. On a 1080-wide view, x 900 in any row is
        // next, while a tap in the middle column's top row does nothing.
        val third = host.viewWidth / 3f
        val thirdV = host.viewHeight / 3f
        if (x in third..(host.viewWidth - third) &&
            y in thirdV..(host.viewHeight - thirdV)
        ) {
            val params = Arguments.createMap().apply {
                // Dividing by density sends the JS side density-independent units.
                putDouble("x", (x / host.density).toDouble())
                putDouble("y", (y / host.density).toDouble())
            }
            host.emitEvent("onTapCenter", params)
            return
        }
        if (x > host.viewWidth - third) {
            goNext()
        } else if (x < third) {
            goPrevious()
        }
    }

    open fun goNext() {
        // 先结束进行中的翻页动画
        host.finishAnimation()
        // This is the same branching as a leftward drag on UP, and it passes dragOffset, which a
        // tap leaves at the zero set on DOWN.
        if (host.currentPageIndex < host.pages.size - 1) {
            host.startPageTurnTo(host.currentPageIndex + 1, host.dragOffset)
        } else if (host.hasNextChapter) {
            host.startPageDrag(host.dragOffset)
        } else {
            host.settlePageTurn()
            host.emitEvent("onChapterEnd", Arguments.createMap())
        }
    }

    /**
     * Mirrors the rightward drag on UP: it resolves the previous page, falls back to
     * releasePageDrag into the previous chapter, or settles when neither exists.
     */
    open fun goPrevious() {
        host.finishAnimation()
        if (host.currentPageIndex > 0) {
            val prevIdx = host.resolvePageIndex(host.currentPageIndex - 1)
            if (prevIdx >= 0) {
                host.startPageTurnTo(prevIdx, host.dragOffset)
            } else if (host.hasPrevChapter) {
                host.releasePageDrag(host.dragOffset)
            } else {
                host.settlePageTurn()
            }
        } else if (host.hasPrevChapter) {
            host.releasePageDrag(host.dragOffset)
        } else {
            host.settlePageTurn()
        }
    }
}
