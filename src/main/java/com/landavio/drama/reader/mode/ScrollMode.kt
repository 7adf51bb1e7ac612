/*
 * Keeps the reader's chapters as one vertical column of PageLine rows, each tagged with
 * chapterOffset -1, 0 or 1 for the previous, current or next chapter, and moves a single scrollY
 * over that column through drags, flings, page taps and auto-scroll. After each movement step,
 * checkChapterBoundary runs, and for drags and animation frames checkRetreatTrigger too; these
 * relabel and shift the lines and then call recomputeLayoutBounds to derive the chapter bounds
 * again. Ad spacers are gaps cut into the line offsets and held by host.adManager, so every shift
 * of lines is mirrored on spacer contentY and scrollStamp. Drawing goes to ScrollRenderer, and
 * navigation goes out as emitted events.
 */
package com.landavio.drama.reader.mode

import android.graphics.Canvas
import android.graphics.RectF
import android.text.StaticLayout
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.OverScroller
import com.facebook.react.bridge.Arguments
import com.landavio.drama.reader.NativeReaderView
import com.landavio.drama.reader.controller.AdPageManager.ScrollAdSpacer
import com.landavio.drama.reader.controller.SelectionPoint
import com.landavio.drama.reader.renderer.ScrollRenderer
import app.reader.model.ChapterRaw
import app.reader.model.PageLine
import app.reader.model.ScrollAnchor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * ScrollMode — 滚动模式
 *
 * 绘制委托给 renderer（ScrollRenderer），自身只保留
 * 状态 / 排版编排 / 滚动 fling / 触摸编排 / 选区。
 */
class ScrollMode(private val host: NativeReaderView) {

    // ── 滚动内容 ─────────────────────────────────────────────────────
    private var lines: List<PageLine> = emptyList()
    /**
     * Content offset of the viewport: a line appears at screen y = yOffset + contentPadding.top -
     * scrollY (see findLineAt). It goes negative only inside chapter 0's cover overscroll, down to
     * -getOverscrollHeight().
     */
    private var scrollY = 0f
    /**
     * Bottom of the last line plus bottom padding, plus a reserve when no next chapter is laid
     * out; getMaxScrollY passes it to paginator.maxScroll.
     */
    private var contentHeight = 0f
    /**
     * Bottom y of the last chapterOffset 0 line; checkChapterBoundary advances once scrollY
     * reaches it.
     */
    private var curChapterBottom = 0f
    /**
     * Top y of the first chapterOffset 1 line. 0 stands for "no next chapter laid out", and
     * pageScroll, auto-scroll and checkChapterBoundary all test for it.
     */
    private var nextChapterTop = 0f
    /**
     * recomputeLayoutBounds sets it to the y of the first current-chapter line; advanceChapter
     * subtracts it from every line, so the chapter that becomes the previous one starts at y 0.
     */
    private var prependShift = 0f    // 顶部预加载后累积的偏移量（0 = 未预加载）

    /**
     * Reads this mode's state through host when drawing; draw() only forwards to it.
     */
    private val renderer = ScrollRenderer(host)
    /**
     * Shared by fling (onTouchEvent) and startAnimateTo; startScrollAnimation polls it each frame,
     * and a new touch, an advance or a retreat aborts it.
     */
    val scroller: OverScroller = OverScroller(host.context)

    // ── 导航节流 ────────────────────────────────────────────────────
    private var lastNavTime = 0L
    private var suppressNav = false

    // ── 章节推进状态机 ──────────────────────────────────────────────
    private var chapterAdvancePending = false
    /**
     * One-shot guard so a single crossing of curChapterBottom advances only once; see the note in
     * checkChapterBoundary for where it is cleared.
     */
    private var advanceTriggered = false
    /**
     * A position to restore, set through setPendingScrollY; layoutChapters clamps it into
     * 0..maxScroll, starts there and sets it back to -1, the "none" value.
     */
    private var pendingScrollY = -1f

    // ── 向上推进状态机 ──────────────────────────────────────────────
    private var prevBottom = 0f           // 上一章内容底部 Y（0=无上一章）
    private var scrollAnchor = 0f         // 上一章锚点 Y（当前始终为 0）
    /**
     * Set by checkRetreatTrigger and cleared only through setRetreatPending; while set, pageScroll
     * and checkChapterBoundary do nothing.
     */
    private var retreatPending = false
    /**
     * One-shot guard for the retreat; cleared on ACTION_DOWN, at the end of layoutChapters and
     * after prependChapter places a new previous chapter.
     */
    private var retreatTriggered = false

    // ── 自动滚动 ────────────────────────────────────────────────────
    private var autoScrolling = false
    /**
     * Pixels added per tick; startAutoScroll divides the px/s speed by 60 and ticks every 16 ms,
     * so 120 px/s becomes 2 px per tick.
     */
    private var autoScrollSpeed = 3f
    /**
     * Kept so stopAutoScroll can remove the pending tick from mainHandler.
     */
    private var autoScrollRunnable: Runnable? = null

    // ── 方向/触摸坐标 ──────────────────────────────────────────────
    private var navDirection = 0
    private var touchX = 0f
    /**
     * Last finger y in the gesture; ACTION_MOVE takes the difference from it as the incremental
     * drag delta, unlike touchStartY which measures the whole gesture.
     */
    private var touchY = 0f

    // ── 拖拽 ─────────────────────────────────────────────────────
    private var dragging = false

    /** 章节间距：广告位占位 + 3 行高 */
    private fun getAdSpacing(): Float {
        // The 92 dp term is the larger for any positive density. Example: density 3 gives 276 px,
        // and lineHeightPx 60 adds 180, so the gap is 456 px.
        val adPlaceholder = max(host.density * 36f, host.density * 92f)
        return adPlaceholder + host.lineHeightPx * 3f
    }

    /** 可视区首个可见行索引 */
    private fun findFirstVisibleLine(): Int {
        // Returns -1 for an empty column or when every line lies above the viewport; callers treat
        // a negative result as "skip".
        if (lines.isEmpty()) return -1
        val contentTop = host.contentPaddingTop.toFloat()
        // The viewport top in line coordinates; lines are kept in ascending yOffset, so the first
        // line whose bottom passes it is the top visible line.
        val scrollTopPx = scrollY - contentTop
        for (i in lines.indices) {
            val line = lines[i]
            val lh = (line.layout.getLineBottom(line.lineIndex) - line.layout.getLineTop(line.lineIndex))
            if (line.yOffset + lh > scrollTopPx) return i
        }
        return -1
    }

    /**
     * Height of one laid-out row taken from its StaticLayout line bounds; used wherever a line's
     * bottom is needed.
     */
    private fun lineHeight(e: PageLine): Float =
        (e.layout.getLineBottom(e.lineIndex) - e.layout.getLineTop(e.lineIndex)).toFloat()
    /**
     * Adds half a pixel of tolerance so a line whose bottom sits at a spacer's top, within
     * rounding, still counts as above it.
     */
    private fun sampleY(y: Float) = y + 0.5f

    /** 在 scrollY + 屏高 处插入 spacer 占位 */
    private fun insertAdSpacer(screenH: Float) {
        // The gap goes one screen below the viewport top, so it is cut into content the reader has
        // not reached yet.
        var insertY = scrollY + screenH
        val belowLine = lines.firstOrNull { it.yOffset >= insertY }
        // Snapping to the top of the next line keeps the gap from splitting a line; with no line
        // below, the spacer lands past the content.
        if (belowLine != null) insertY = belowLine.yOffset  // 对齐到该行顶部
        // A null result from addScrollSpacer means no spacer was created, and the lines are left
        // unchanged; otherwise the second value of the pair is the spacer height.
        val spacer = host.adManager.addScrollSpacer(insertY, screenH) ?: return
        val spacerH = spacer.second
        val newLines = lines.toMutableList()
        for (i in newLines.indices) {
            // Lines at or below the insert point move down by the spacer height; the chapter bounds
            // and contentHeight are then recomputed from the moved lines.
            if (newLines[i].yOffset >= insertY)
                newLines[i] = newLines[i].copy(yOffset = newLines[i].yOffset + spacerH)
        }
        lines = newLines
        // Chapter bounds and contentHeight depend on the moved lines, so they are derived again
        // here rather than adjusted piecewise.
        recomputeLayoutBounds()
        host.invalidate()
        Log.d("ScrollMode", "[AdSpacer] inserted at contentY=$insertY, spacerHeight=$spacerH")
    }

    /** 同步所有 scroll spacer 的 contentY */
    private fun shiftAdSpacers(delta: Float) {
        // Keeps spacer positions in the same coordinates as the lines; prependChapter passes
        // +shift and advanceChapter -shift, matching what they did to the lines.
        if (delta == 0f) return
        for (i in host.adManager.scrollSpacers.indices) {
            val s = host.adManager.scrollSpacers[i]
            host.adManager.scrollSpacers[i] = s.copy(contentY = s.contentY + delta)
        }
    }

    /** 按可视首行距上次广告的行数，达到阈值时插入 spacer */
    private fun adjustAdSpacing() {
        // Without an ad view there is nothing to space for, so no gap is inserted or preloaded.
        if (!host.adManager.hasAdView()) return
        val screenH = (host.viewHeight - host.contentPaddingTop - host.contentPaddingBottom).toFloat()
        if (screenH <= 0f) return

        // The index of the top visible line is compared with scrollStamp, the line index recorded
        // at the last insertion.
        val topIdx = findFirstVisibleLine()
        if (topIdx < 0) return
        val stamp = host.adManager.scrollStamp

        // Never below 1, so a tall line height on a short screen still yields a usable threshold.
        val linesPerPage = (screenH / host.lineHeightPx).toInt().coerceAtLeast(1)
        // stamp < 0：尚无广告，直接用首行索引
        val rawDelta = if (stamp >= 0L) topIdx - stamp.toInt() else topIdx
        // The height of the most recent spacer estimates how many screens an ad takes; with none
        // yet, 1.5 screens is assumed.
        val naturalH = host.adManager.scrollSpacers.lastOrNull()?.height
            ?: (1.5f * screenH)
        val adScreens = naturalH / screenH
        // Worked example: screenH 2000 and lineHeightPx 50 give 40 lines per page. With no spacer
        // yet, adScreens = 1.5. With an interval of 5, the threshold is (5 - 1 - 1.5) * 40 = 100 lines
        // past the stamp.
        val effectiveVertical = (host.adManager.currentAdInterval - 1f - adScreens) * linesPerPage
        // A small interval can make effectiveVertical negative, for example interval 2 with
        // adScreens 1.5 gives -0.5 × 40 = -20, and the floor of 1 then inserts on the next line.
        val thresholdLine = effectiveVertical.toInt().coerceAtLeast(1)

        // Both the line count and a free slot from findSpacerSlot are needed; without a slot the
        // check repeats on later scroll steps.
        if (rawDelta >= thresholdLine && host.adManager.findSpacerSlot() != null) {
            insertAdSpacer(screenH)
            // The scroll stamp holds the index of the first line below the new gap (the number of
            // lines above it), so rawDelta counts the lines read since the last ad.
            host.adManager.scrollStamp = lines.count { it.yOffset < host.adManager.scrollSpacers.last().contentY }.toLong()
            host.adManager.loadAd(scrollY, screenH)
        }

        // Preloads an ad while approaching the next insertion: threshold 100 and rawDelta 60 leave
        // 40, so loadAd runs. After an insertion or scrolling back above the stamp, remaining
        // falls outside 1..threshold.
        val remaining = thresholdLine - rawDelta
        if (remaining in 1..thresholdLine) {
            host.adManager.loadAd(scrollY, screenH)
        }
    }

    /**
     * Handles the scroll edges rather than paging: clamps scrollY at the top or bottom and, when
     * no neighbour chapter is laid out there, asks JS for it. Runs after drags, flings and when
     * auto-scroll stops.
     */
    fun pageScroll() {
        val maxY = getMaxScrollY()
        // 防抖：刚翻过章，不要连续触发
        if (System.currentTimeMillis() - lastNavTime < 600L) return
        if (maxY <= 0f) return
        if (chapterAdvancePending) return
        // While an advance or retreat is being handled, the column is about to change and the
        // edges are not meaningful.
        if (retreatPending) return

        // Non-zero only in chapter 0, where the cover area sits above the text.
        val topOverscroll = getOverscrollHeight()
        // The top edge counts only when no previous chapter is laid out above; with prevBottom > 0
        // the reader can keep scrolling into it.
        if (scrollY <= 0.5f && prevBottom <= 0f) {
            // ── 过顶边界：有 cover 区域时限制在 -topOverscroll ─────────
            if (topOverscroll > 0f) {
                // In the cover area, scrollY is only clamped to the cover top and no
                // previous-chapter request is made.
                if (scrollY < -topOverscroll) {
                    scrollY = -topOverscroll
                }
                return
            }
            scrollY = 0f
            host.clearSelection()
            host.invalidate()
            // navDirection is -1 after a previous-chapter request and 1 after a next-chapter
            // request; the check blocks repeating the same direction until ACTION_DOWN or
            // layoutChapters resets it to 0.
            if (host.hasPrevChapter && navDirection >= 0) {
                navDirection = -1
                lastNavTime = System.currentTimeMillis()
                host.emitEvent("onPrevChapterReq", Arguments.createMap())
            }
            return
        }

        // ── 过底边界：scrollY 到达 max 且无下一章 ──────────
        if (scrollY >= maxY - 0.5f && nextChapterTop <= 0f) {
            scrollY = maxY
            host.clearSelection()
            host.invalidate()
            // Like the top edge, a second next request in a row is held back by navDirection.
            if (host.hasNextChapter && navDirection <= 0) {
                navDirection = 1
                lastNavTime = System.currentTimeMillis()
                host.emitEvent("onChapterEnd", Arguments.createMap())
                host.emitEvent("onNextChapterReq", Arguments.createMap())
            }
        }
    }

    /**
     * Tries each tap target in turn and stops at the first hit: cover items, a highlight, a
     * paragraph comment, the chapter discussion, the author note, the centre third, and finally
     * paging or a chapter request.
     */
    fun handleTap(x: Float, y: Float) {
        if (isOverscrollingTop()) {
            // 过顶 cover 区域点击检测（Y 偏移到 cover 坐标系）
            val coverY = getOverscrollHeight() + y + scrollY
            // coverY moves the tap into cover coordinates; at the cover top, scrollY =
            // -overscroll, so coverY equals the screen y.
            for (hit in host.coverHitRects) {
                if (hit.rect.contains(x, coverY)) {
                    val map = Arguments.createMap().apply {
                        putString("type", hit.type)
                        if (hit.rating > 0) putInt("rating", hit.rating)
                    }
                    host.emitEvent("onCoverTap", map)
                    return
                }
            }
            // 过顶区域非 cover 区 → 中央菜单点击
            val w = host.viewWidth / 3f
            val h = host.viewHeight / 3f
            if (x in w..(host.viewWidth - w) && y in h..(host.viewHeight - h)) {
                val map = Arguments.createMap().apply {
                    putDouble("x", (x / host.density).toDouble())
                    putDouble("y", (y / host.density).toDouble())
                }
                host.emitEvent("onTapCenter", map)
            }
            return
        }
        // 点中已有划线
        val highlight = host.highlightAt(findLineAt(x, y)?.takeIf { it.first.chapterOffset == 0 })
        // highlightAt receives a line only when it belongs to the current chapter (chapterOffset
        // 0); taps on neighbour chapters pass null.
        if (highlight != null) {
            host.handleNoteMarkerTap(highlight)
            return
        }
        // A negative index means no paragraph comment marker was hit.
        val paraIdx = host.commentRenderer.findScrollCommentAt(x, y)
        if (paraIdx >= 0) {
            val map = Arguments.createMap().apply {
                putInt("paragraphIndex", paraIdx)
                putBoolean("isChapterDiscussion", false)
            }
            host.emitEvent("onCommentTap", map)
            return
        }
        // 点击了章节讨论区域
        val discussRect = host.commentRenderer.getScrollDiscussionRect()
        if (discussRect != null && discussRect.contains(x, y)) {
            val map = Arguments.createMap().apply {
                putInt("paragraphIndex", -1)
                putBoolean("isChapterDiscussion", true)
            }
            host.emitEvent("onCommentTap", map)
            return
        }
        // 点击了底部作者的话区域
        val authorRect = host.commentRenderer.getScrollAuthorNoteRect()
        if (authorRect != null && authorRect.contains(x, y)) {
            host.emitEvent("onAuthorNoteTap", Arguments.createMap())
            return
        }
        // 阅读器中央 → 通知 JS，不翻页
        val w = host.viewWidth / 3f
        val h = host.viewHeight / 3f
        if (x in w..(host.viewWidth - w) && y in h..(host.viewHeight - h)) {
            val map = Arguments.createMap().apply {
                putDouble("x", (x / host.density).toDouble())
                putDouble("y", (y / host.density).toDouble())
            }
            host.emitEvent("onTapCenter", map)
            return
        }

        val maxY = getMaxScrollY()
        // 不可滚动时，上下半屏点击触发章节翻页
        if (maxY <= 0f) {
            // Without scrollable content, the bottom half asks for the next chapter and the top
            // half for the previous one. The full view height always exceeds
            // requestChapterForDrag's 3% threshold.
            if (y >= host.viewHeight / 2f) requestChapterForDrag(-host.viewHeight.toFloat())
            else requestChapterForDrag(host.viewHeight.toFloat())
            return
        }
        // 安全区高度
        val safeH = (host.viewHeight - host.contentPaddingTop - host.contentPaddingBottom).toFloat()
        // One page is the height between the top and bottom content padding, falling back to the
        // full view height if padding leaves nothing.
        val pageH = if (safeH > 0) safeH else host.viewHeight.toFloat()
        // Top half pages back and bottom half pages forward: safeH 1800 at scrollY 5000 targets
        // 3200 or 6800, then the result is clamped.
        val targetY = if (y < host.viewHeight / 2f) scrollY - pageH else scrollY + pageH
        // 过顶时 minY 留出顶部空间
        val minY = getOverscrollHeight()
        // With a previous chapter laid out above, paging stops at 0; otherwise it may enter
        // chapter 0's cover area.
        val minTarget = if (prevBottom > 0f) 0f else -minY
        startAnimateTo(targetY.coerceIn(minTarget, getMaxScrollY()))
    }

    fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops any fling or paging animation so the finger takes over at the current
                // position.
                if (!scroller.isFinished) {
                    scroller.abortAnimation()
                }
                // One VelocityTracker per gesture; it is recycled and cleared on UP and CANCEL.
                host.velocityTracker?.recycle()
                host.velocityTracker = VelocityTracker.obtain()
                host.velocityTracker?.addMovement(ev)
                touchX = ev.x
                touchY = ev.y
                host.touchStartX = ev.x
                host.touchStartY = ev.y
                dragging = false
                // These are cleared per gesture, so each new touch may trigger advance or retreat
                // again.
                advanceTriggered = false
                retreatTriggered = false
                navDirection = 0
                host.isDragging = false
                host.clearLongPress()
                // With an active selection, a touch on a handle starts dragging that handle; a
                // touch elsewhere clears the selection and goes on as a normal gesture.
                if (host.isSelectionActive()) {
                    // 按下在选区手柄上 → 开始拖动手柄
                    val handle = hitTestHandle(ev.x, ev.y)
                    if (handle != 0) {
                        host.activeHandle = handle
                        notifySelection("dragging")
                        // Keeps the parent from taking the handle drag as its own gesture.
                        host.parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                    host.clearSelection()
                }
                host.longPressX = ev.x
                host.longPressY = ev.y
                // The long-press runnable selects a word after longPressTimeout unless a move past
                // touchSlop, UP or CANCEL clears it first.
                host.longPressCheck = Runnable { selectWordAt(host.longPressX, host.longPressY) }
                host.mainHandler.postDelayed(host.longPressCheck!!, host.longPressTimeout)
            }
            MotionEvent.ACTION_UP -> {
                host.clearLongPress()
                // An UP during a selection only reports it (final position after a handle drag)
                // and consumes the event, so no fling or tap follows.
                if (host.isSelectionActive() && host.activeHandle != 0) {
                    host.activeHandle = 0
                    notifySelection()
                    return true
                }
                if (host.isSelectionActive()) {
                    notifySelection()
                    return true
                }
                host.velocityTracker?.addMovement(ev)
                host.velocityTracker?.computeCurrentVelocity(1000, host.maximumFlingVelocity)
                // Negated because moving the finger up must increase scrollY; the velocity is in
                // pixels per second after computeCurrentVelocity(1000).
                val velocityY = -(host.velocityTracker?.yVelocity ?: 0f)
                host.velocityTracker?.recycle()
                host.velocityTracker = null
                if (host.isDragging && abs(velocityY) > host.minimumFlingVelocity) {
                    val overscroll = getOverscrollHeight()
                    // The fling's lower bound allows the cover overscroll; startScrollAnimation
                    // clamps each frame again, to 0 when a previous chapter is laid out.
                    scroller.fling(
                        0, scrollY.toInt(), 0, velocityY.toInt(),
                        0, 0, (-overscroll).toInt(), getMaxScrollY().toInt()
                    )
                    startScrollAnimation()
                    // requestChapterForDrag acts only when nothing can scroll, so a swipe on short
                    // content still requests a chapter.
                    requestChapterForDrag(ev.y - host.touchStartY)
                } else if (host.isDragging) {
                    // A drag released without a fling settles here: edge handling, a possible
                    // chapter request, a progress report, then a spring back if the rubber band
                    // left scrollY out of range.
                    pageScroll()
                    requestChapterForDrag(ev.y - host.touchStartY)
                    host.emitScrollProgress()
                    val overscroll = getOverscrollHeight()
                    val maxY = getMaxScrollY()
                    val minY = if (prevBottom > 0f) 0f else -overscroll
                    val current = scrollY
                    // 越界时回弹
                    if (current < minY || current > maxY) {
                        startAnimateTo(current.coerceIn(minY, maxY))
                    }
                } else if (!dragging) {
                    // Only a gesture that never passed touchSlop counts as a tap; a horizontal
                    // swipe also sets dragging, so it is neither a tap nor a scroll.
                    handleTap(ev.x, ev.y)
                }
                host.isDragging = false
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // While a handle is held, moves only reposition it and never scroll.
                if (host.isSelectionActive() && host.activeHandle != 0) {
                    dragHandleTo(ev.x, ev.y)
                    return true
                }
                // With a selection but no held handle, a move near either handle position grabs
                // that handle mid-gesture.
                if (host.isSelectionActive() && host.activeHandle == 0) {
                    val handle = hitTestHandlePositions(ev.x, ev.y)
                    if (handle != 0) {
                        host.activeHandle = handle
                        host.parent?.requestDisallowInterceptTouchEvent(true)
                        dragHandleTo(ev.x, ev.y)
                        return true
                    }
                }
                host.velocityTracker?.addMovement(ev)
                val moveX = ev.x - host.touchStartX
                val moveY = ev.y - host.touchStartY
                // Any movement past touchSlop on either axis cancels the pending long press.
                if (abs(moveX) > host.touchSlop || abs(moveY) > host.touchSlop) {
                    host.clearLongPress()
                }
                if (!dragging) {
                    // The first axis past touchSlop decides the gesture; vertical wins ties. A
                    // horizontal gesture returns false and is not scrolled here.
                    if (abs(moveY) > host.touchSlop && abs(moveY) >= abs(moveX)) {
                        dragging = true
                        host.isDragging = true
                        host.parent?.requestDisallowInterceptTouchEvent(true)
                    } else if (abs(moveX) > host.touchSlop && abs(moveX) > abs(moveY)) {
                        // 水平手势交给父视图
                        dragging = true
                        host.isDragging = false
                        return false
                    }
                }
                if (host.isDragging) {
                    // Positive when the finger moves up, which scrolls the content forward.
                    val delta = touchY - ev.y
                    touchY = ev.y
                    applyDrag(delta)
                    host.invalidate()
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                host.clearLongPress()
                host.activeHandle = 0
                host.velocityTracker?.recycle()
                host.velocityTracker = null
                host.isDragging = false
                dragging = false
            }
        }
        return true
    }

    /** 命中选区起点手柄返回 1，终点手柄返回 2，否则 0 */
    fun hitTestHandle(x: Float, y: Float): Int {
        // Returns 1 for the start handle, 2 for the end handle, 0 otherwise; each handle's hit box
        // extends 18 dp each way, 54 px at density 3.
        if (!host.isSelectionActive()) return 0
        val touchRadius = host.density * 18f
        val handleOffset = host.density * 5.5f
        val start = host.selectionStartEp
        val end = host.selectionEndEp
        // This local list shadows the field and holds only the lines of the selection's chapter.
        val lines = host.selectionController.linesOf(lines)
        // All lines of one paragraph share a StaticLayout, so the paragraph's first line supplies
        // the layout used to locate the offset.
        val firstLineByParagraph = lines.groupBy { it.paragraphIndex }.mapValues { it.value.first() }
        val padTop = host.contentPadding.top.toFloat()
        val padLeft = host.contentPadding.left.toFloat()

        val startLine = firstLineByParagraph[start.paragraphIndex]
        if (startLine != null) {
            val layout = startLine.layout
            // The offset is clamped to the layout text, then getLineForOffset finds which row of
            // the paragraph holds it.
            val offset = start.charOffset.coerceIn(0, layout.text.length)
            val lineIdx = layout.getLineForOffset(offset)
            val hit = lines.firstOrNull { it.paragraphIndex == start.paragraphIndex && it.lineIndex == lineIdx }
            if (hit != null) {
                val hx = layout.getPrimaryHorizontal(offset) + padLeft
                val fm = layout.paint.fontMetrics
                val baseline = layout.getLineBaseline(hit.lineIndex) - layout.getLineTop(hit.lineIndex)
                // Baseline minus ascent is the glyph top of the row; the start handle sits
                // handleOffset above it, in screen coordinates.
                val hy = hit.yOffset + padTop - scrollY + baseline - (-fm.ascent) - handleOffset
                if (abs(x - hx) < touchRadius && abs(y - hy) < touchRadius) return 1
            }
        }

        val endLine = firstLineByParagraph[end.paragraphIndex]
        if (endLine != null) {
            val layout = endLine.layout
            val offset = end.charOffset.coerceIn(0, layout.text.length)
            val lineIdx = layout.getLineForOffset(offset)
            val hit = lines.firstOrNull { it.paragraphIndex == end.paragraphIndex && it.lineIndex == lineIdx }
            if (hit != null) {
                val hx = padLeft + layout.getPrimaryHorizontal(offset)
                val fm = layout.paint.fontMetrics
                val baseline = layout.getLineBaseline(hit.lineIndex) - layout.getLineTop(hit.lineIndex)
                // The end handle sits handleOffset below the glyph descent of its row.
                val hy = padTop + hit.yOffset - scrollY + baseline + fm.descent + handleOffset
                if (abs(x - hx) < touchRadius && abs(y - hy) < touchRadius) return 2
            }
            return 0
        }
        return 0
    }

    /** 拖动手柄到 (x, y)，越过另一端时交换起止点 */
    fun dragHandleTo(x: Float, y: Float) {
        // A point outside the selection's chapter, or between lines, leaves the selection
        // unchanged.
        val (line, offset) = findLineAt(x, y)?.takeIf { it.first.chapterOffset == host.selectionController.chapterOffset } ?: return
        val point = SelectionPoint(line.paragraphIndex, offset.coerceIn(0, line.layout.text.length))
        when (host.activeHandle) {
            1 -> host.selAnchorStart = point
            2 -> host.selAnchorEnd = point
        }
        // Keeps start before end: dragging the end handle above the start swaps the anchors and
        // turns the held handle into 1, so the finger keeps moving the same edge.
        if (host.selectionController.compare(host.selAnchorStart, host.selAnchorEnd) > 0) {
            val oldStart = host.selAnchorStart
            host.selAnchorStart = host.selAnchorEnd
            host.selAnchorEnd = oldStart
            host.activeHandle = if (host.activeHandle != 1) 1 else 2
        }
        host.invalidate()
    }

    /**
     * Uses the handle centres computed by host, not the offsets in hitTestHandle; the two can
     * differ slightly.
     */
    fun hitTestHandlePositions(x: Float, y: Float): Int {
        val (startPos, endPos) = host.scrollHandleCenters()
        return host.nearestHandle(startPos, endPos, x, y)
    }

    /**
     * Entry point for callers outside the gesture paths to re-run ad spacing and ad placement
     * after scrollY changes.
     */
    fun updateScrollState() {
        adjustAdSpacing()
        updateVisibleSpacer()
        host.invalidate()
    }

    /**
     * Collects the selected text and its per-paragraph segments and emits onTextSelection; an
     * inactive selection emits nothing.
     */
    fun notifySelection(action: String = "select") {
        if (!host.isSelectionActive()) return
        val s = host.selectionStartEp
        val e = host.selectionEndEp

        val fullText = StringBuilder()
        val segmentArray = Arguments.createArray()
        // The callback gives the paragraph index and the start and end offsets within that
        // paragraph's layout text; empty ranges are skipped.
        host.forEachSelectedLine(host.selectionController.linesOf(lines)) { pIdx, start, end, layout, _ ->
            if (end > start) {
                fullText.append(layout.text.subSequence(start, end))
                segmentArray.pushMap(Arguments.createMap().apply {
                    putInt("paragraphIndex", pIdx)
                    putInt("startOffset", start)
                    putInt("endOffset", end)
                    putString("text", layout.text.subSequence(start, end).toString())
                })
            }
        }

        // 选区外框（dp）
        val frame = if (action == "select") {
            // Only the "select" action carries a frame, converted from pixels to dp; "dragging"
            // sends a null frame.
            selectionFrame()?.let {
                RectF(it.left / host.density, it.top / host.density, it.right / host.density, it.bottom / host.density)
            }
        } else null

        val params = Arguments.createMap().apply {
            putString("action", action)
            putString("text", fullText.toString())
            putInt("paragraphIndex", s.paragraphIndex)
            putInt("startOffset", s.charOffset)
            // endOffset applies only inside one paragraph; a selection across paragraphs reports
            // -1 and relies on the segments.
            putInt("endOffset", if (s.paragraphIndex == e.paragraphIndex) e.charOffset else -1)
            putArray("segments", segmentArray)
            if (frame != null) {
                putMap("frame", Arguments.createMap().apply {
                    putDouble("x", frame.left.toDouble())
                    putDouble("y", frame.top.toDouble())
                    putDouble("width", (frame.right - frame.left).toDouble())
                    putDouble("height", (frame.bottom - frame.top).toDouble())
                })
            } else {
                putNull("frame")
            }
        }

        host.emitEvent("onTextSelection", params)
    }

    fun startAnimateTo(targetY: Float) {
        // Both ends are truncated to Int, so the animation can land up to a pixel short of
        // targetY; the duration is 280 ms.
        scroller.startScroll(0, scrollY.toInt(), 0, (targetY - scrollY).toInt(), 280)
        startScrollAnimation()
    }

    /** 手指拖动：越界部分加阻尼 */
    fun applyDrag(delta: Float) {
        // Beyond a bound only a fraction of the overshoot is applied, measured from the nearer of
        // the bound and the current position: maxY 1000, scrollY 1000, delta 100 gives 1030.
        var newY = scrollY + delta
        val maxY = getMaxScrollY()
        val overscroll = getOverscrollHeight()
        val minY = if (prevBottom > 0f) 0f else -overscroll
        // Content that cannot scroll stretches twice as easily (0.6 against 0.3).
        val resistance = if (maxY <= 0f) 0.6f else 0.3f
        if (newY < minY) {
            newY = (newY - min(scrollY, minY)) * resistance + min(scrollY, minY)
        } else if (newY > maxY) {
            newY = (newY - max(scrollY, maxY)) * resistance + max(scrollY, maxY)
        }
        scrollY = newY
        // The order matters: bounds first, then advance and retreat, which may relabel and shift
        // lines and scrollY, then spacer retirement, insertion and placement on the final
        // positions.
        host.updateScrollBoundary()
        checkChapterBoundary()
        checkRetreatTrigger(delta < 0f)
        retireOffscreenSpacers()
        adjustAdSpacing()
        updateVisibleSpacer()
    }

    fun startAutoScroll(speedPxPerSec: Float) {
        // Calling it while running only changes the speed; the floor of 0.1 px per tick keeps the
        // ticks moving.
        autoScrollSpeed = (speedPxPerSec / 60f).coerceAtLeast(0.1f)
        if (autoScrolling) return
        autoScrolling = true
        // 停掉正在运行的 fling
        if (!scroller.isFinished) {
            scroller.abortAnimation()
        }
        val r = object : Runnable {
            override fun run() {
                if (!autoScrolling) return
                val maxY = getMaxScrollY()
                // At the end with no next chapter laid out, auto-scroll stops and pageScroll asks
                // JS for the next chapter.
                if (scrollY >= maxY - 0.5f && getNextChapterTop() <= 0f) {
                    stopAutoScroll()
                    pageScroll()
                    return
                }
                // Clamped to maxY; when a next chapter is laid out, checkChapterBoundary advances
                // before the end is reached.
                scrollY = (scrollY + autoScrollSpeed).coerceAtMost(maxY)
                checkChapterBoundary()
                host.updateScrollBoundary()
                adjustAdSpacing()
                updateVisibleSpacer()
                host.invalidate()
                host.mainHandler.postDelayed(this, 16L)
            }
        }
        autoScrollRunnable = r
        host.mainHandler.post(r)
    }

    /**
     * A chapter's author note below its text, as every scroll layout places it: chapterGap, the
     * "作者的话" header (-2), then each note paragraph (-3, -4, ...) after a paragraph break.
     * gap moves the caller's y on; add puts a layout's lines at it.
     */
    private fun layoutAuthorNote(authorNote: List<String>, width: Int, gap: (Float) -> Unit, add: (StaticLayout, Int, Boolean) -> Unit) {
        if (authorNote.isEmpty()) return
        gap(24 * host.density)
        add(host.buildStaticLayout("作者的话", host.titlePaint, width), -2, true)
        var ni = 0
        for (pj in authorNote) {
            gap(host.textPaint.textSize * 1.5f)
            // Note paragraphs get indices -3, -4 and so on, so they never collide with chapter
            // paragraphs (0 and up) or the title (-1).
            add(host.buildStaticLayout(host.paginator.indent(pj), host.textPaint, width), -3 - ni, false)
            ni++
        }
    }

    /**
     * Rebuilds the whole column from host: current chapter at y 0, the next chapter below an ad
     * gap, then the start position, then the previous chapter prepended above.
     */
    fun layoutChapters() {
        val width = host.viewWidth - host.contentPadding.left - host.contentPadding.right
        // With no usable width or height, the column is emptied and all bounds reset.
        if (width <= 0 || host.viewHeight <= 0) { lines = emptyList(); contentHeight = 0f; curChapterBottom = 0f; nextChapterTop = 0f; prependShift = 0f; return }

        val paragraphBreak = host.textPaint.textSize * 1.5f
        // Spacer positions from the old layout no longer match the new lines, so the ad state is
        // reset before layout.
        host.adManager.resetScrollAdState()
        if (host.adManager.hasAdView()) {
            host.adManager.loadAd()
        }

        // 24 dp between a chapter title and its text; at density 3 that is 72 px.
        val chapterGap = 24 * host.density
        // 章节之间的广告间距
        val adDrawHeight = getAdSpacing()
        val all = ArrayList<PageLine>()
        var y = 0f
        var chapIdx = 0

        fun appendLinesWithRef(layout: StaticLayout, pIndex: Int, isTitle: Boolean, gap: Float) {
            // The gap is skipped for the very first line, so the column starts at y 0; each line's
            // yOffset is the running y, advanced by that line's own height.
            if (all.isNotEmpty()) y += gap
            for (li in 0 until layout.lineCount) {
                val top = layout.getLineTop(li).toFloat()
                val lh = layout.getLineBottom(li) - top
                all.add(PageLine(layout, li, pIndex, isTitle, y, chapIdx))
                y += lh
            }
        }

        fun layoutChapter(title: String, paragraphs: List<String>, authorNote: List<String>) {
            if (title.isNotEmpty()) {
                val layout = host.buildStaticLayout(title, host.titlePaint, width)
                // The first paragraph still gets paragraphBreak, since the title lines are already
                // in the list: textSize 48 and density 3 put 72 + 72 = 144 px between title and
                // text.
                appendLinesWithRef(layout, -1, true, 0f)
                y += chapterGap
            }
            var idx = 0
            for (pi in paragraphs) {
                val layout = host.buildStaticLayout(host.paginator.indent(pi), host.textPaint, width)
                appendLinesWithRef(layout, idx, false, paragraphBreak)
                idx++
            }
            // The author note's own gaps go into y here, and its lines are appended with no extra
            // gap.
            layoutAuthorNote(authorNote, width, { y += it }) { layout, pIndex, isTitle -> appendLinesWithRef(layout, pIndex, isTitle, 0f) }
        }

        // 第1章（当前）从 y=0 起排
        layoutChapter(host.chapterTitle, host.paragraphs, host.authorNoteParagraphs)
        // Captured before the next chapter is appended, so it marks where the advance trigger
        // fires.
        curChapterBottom = y
        prependShift = 0f
        prevBottom = 0f
        nextChapterTop = 0f

        // 第2章（next chapter）在第1章之后排
        val nextRaw = host.nextChapterRaw
        if (nextRaw != null) {
            // The next chapter starts one ad spacing below the current one, and its lines carry
            // chapterOffset 1 through chapIdx.
            y += adDrawHeight
            nextChapterTop = y
            chapIdx = 1
            layoutChapter(nextRaw.title, nextRaw.paragraphs, nextRaw.authorNote)
        }

        lines = all
        // A fresh layout may advance again at its new boundary.
        advanceTriggered = false

        // contentHeight：末行底部 + 底部内边距（无下一章时额外预留）
        contentHeight = if (all.isEmpty()) 0f else {
            // Example: lastY 10000, bottom padding 60, density 3 and top padding 90 give 10000 +
            // 60 + 228 + 90 = 10378 when no next chapter exists.
            val lastY = all.last().let { it.yOffset + (it.layout.getLineBottom(it.lineIndex) - it.layout.getLineTop(it.lineIndex)) }
            val titleReserve = if (host.nextChapterRaw == null) host.density * 76f + host.contentPadding.top else 0f
            lastY + host.contentPadding.bottom + titleReserve
        }

        if (lines.isEmpty()) return

        // Computed directly from contentHeight and viewHeight here, not through
        // paginator.maxScroll as getMaxScrollY does.
        val maxScroll = (contentHeight - host.viewHeight).coerceAtLeast(0f)
        // 过顶时从 -topOffset 开始（cover 区域可见）
        val topOffset = -getOverscrollHeight()
        // Start position by priority: a restored offset, then landing on the cover, then the top
        // when no initial page is set, then the end for -1, otherwise the first line of the given
        // page.
        val initialScrollY = if (pendingScrollY >= 0f) {
            // 恢复指定的滚动位置
            pendingScrollY.coerceIn(0f, maxScroll).also { pendingScrollY = -1f }
        } else if (host.scrollPendingCoverLand) {
            // 落在过顶 cover 区域
            host.scrollPendingCoverLand = false
            topOffset
        } else if (host.initialPage == null) {
            0f
        } else if (host.initialPage == -1) {
            maxScroll
        } else {
            val pg = if (host.pages.isNotEmpty()) {
                val ps = host.pages.size
                val ip = host.initialPage!!
                if (ip < 0 || ip >= ps) 0f
                else host.pages[host.initialPage!!].lines.firstOrNull()?.let {
                    // The page's first line becomes a chapter 0 anchor at that paragraph and
                    // character offset, which the paginator maps to a scroll offset.
                    host.paginator.anchorToScroll(all, ScrollAnchor(0, it.paragraphIndex, it.layout.getLineStart(it.lineIndex), 0f), maxScroll)
                } ?: 0f
            } else 0f
            // The lower bound lets an initial page land in chapter 0's cover area.
            pg.coerceIn(topOffset, maxScroll)
        }
        scrollY = initialScrollY

        // ── 顶部预加载（在 scrollY 确定后，initialPage 处理后）────
        if (pendingScrollY < 0f && host.currentChapterIndex > 0 && lines.isNotEmpty()) {
            // The previous chapter is laid out after the start position is fixed, so the shift
            // below moves the start position along with the text.
            val prevRaw = host.prevChapterRaw
            if (prevRaw != null) {
                val pbreak = host.textPaint.textSize * 1.5f
                val cgap = 24 * host.density
                val adGap = getAdSpacing()
                val prevLines = ArrayList<PageLine>(lines.size)
                var prevY = 0f

                fun appendLinesNoGap(layout: StaticLayout, pIndex: Int, isTitle: Boolean) {
                    for (li in 0 until layout.lineCount) {
                        val lineTop = layout.getLineTop(li).toFloat()
                        val lh = layout.getLineBottom(li) - lineTop
                        prevLines.add(PageLine(layout, li, pIndex, isTitle, prevY, -1))
                        prevY += lh
                    }
                }

                if (prevRaw.title.isNotEmpty()) {
                    val layout = host.buildStaticLayout(prevRaw.title, host.titlePaint, width)
                    appendLinesNoGap(layout, -1, true)
                    prevY += cgap
                }
                var idx = 0
                for (pi in prevRaw.paragraphs) {
                    val layout = host.buildStaticLayout(host.paginator.indent(pi), host.textPaint, width)
                    if (prevLines.isNotEmpty()) prevY += pbreak
                    appendLinesNoGap(layout, idx, false)
                    idx++
                }
                layoutAuthorNote(prevRaw.authorNote, width, { prevY += it }, ::appendLinesNoGap)
                // 顶部预加载间隙：adGap
                val shift = prevY + adGap
                // 偏移当前章节行
                for (cl in lines) prevLines.add(cl.copy(yOffset = cl.yOffset + shift))
                // Previous-chapter lines come first and the current chapter follows, moved down by
                // the previous chapter's height plus the ad gap.
                lines = prevLines
                // Keeps the same text in view: prevY 20000 and adGap 456 give a shift of 20456,
                // moving scrollY from 0 to 20456.
                scrollY += shift
                curChapterBottom += shift
                prependShift = shift
                if (nextChapterTop > 0f) nextChapterTop += shift
                contentHeight += shift
                scrollAnchor = 0f
                // prevBottom excludes the ad gap, so checkRetreatTrigger reacts only to text of
                // the previous chapter.
                prevBottom = prevY
            }
        }

        retreatTriggered = false
        navDirection = 0
        // The ad spacing count starts from the top visible line of the new layout.
        host.adManager.scrollStamp = findFirstVisibleLine().toLong()
    }

    // ── 滚动状态 ─────────────────────────────────────────────────────
    fun isOverscrollingTop(): Boolean {
        val extra = getOverscrollHeight()
        // True only while scrollY is negative in chapter 0, since the overscroll height is 0
        // elsewhere.
        return extra > 0f && scrollY < 0f
    }

    fun getMaxScrollY(): Float {
        return host.paginator.maxScroll(contentHeight, host.viewHeight)
    }

    /** 自定义过顶高度：仅滚动模式的第0章，高度为 viewHeight */
    fun getOverscrollHeight(): Float {
        // Only the scroll page mode on chapter 0 has a cover area, one full view high; every other
        // case returns 0 and disables it.
        return if (host.pageMode == "scroll" && host.currentChapterIndex == 0 && host.viewHeight > 0) {
            host.viewHeight.toFloat()
        } else {
            0f
        }
    }

    // ── 滚动到当前章底部（或最大滚动位置）时推进到下一章 ──
    fun checkChapterBoundary() {
        if (host.pageMode != "scroll") return
        // No next chapter laid out means nothing to advance into.
        if (nextChapterTop <= 0f) return
        if (advanceTriggered) return
        if (retreatPending) return  // 回退未完成时不向下推进

        val maxY = getMaxScrollY()
        val curY = scrollY
        val curBottom = curChapterBottom
        // Advance fires when the viewport top reaches the current chapter's bottom, or when
        // scrolling can go no further.
        if (curY < curBottom && curY < maxY - 0.5f) return
        Log.d(
            "ScrollMode",
            "[scroll-advance-TRIGGER] scrollY=$curY curBottom=$curBottom nextTop=$nextChapterTop chIdx=" +
                "${host.currentChapterIndex} pendingAdv=$chapterAdvancePending"
        )
        // advanceTriggered is cleared on ACTION_DOWN, in layoutChapters and once appendChapter has
        // laid out the chapter after the advanced one (the next boundary). chapterAdvancePending
        // is cleared only through setChapterAdvancePending, and while it is set, pageScroll and
        // checkRetreatTrigger do nothing.
        advanceTriggered = true
        // See the note above for how each flag is cleared.
        chapterAdvancePending = true
        lastNavTime = System.currentTimeMillis()
        if (!scroller.isFinished) {
            scroller.abortAnimation()
        }
        // The lines are relabelled and shifted before JS hears of the advance, so the view stays
        // in place.
        advanceChapter()
        host.emitEvent("onScrollChapterAdvance", Arguments.createMap())
    }

    // ── 滚动边界回退（上一章底部 vs scrollY）──────────────────
    fun checkRetreatTrigger(up: Boolean) {
        if (host.pageMode != "scroll") return
        val prevBot = prevBottom
        if (prevBot <= 0f) return
        if (retreatTriggered) return
        if (chapterAdvancePending) return
        val curY = scrollY
        // Retreat fires once the viewport top, moving up, is at or above the previous chapter's
        // text bottom. After a short chapter's advance the top already lies above it, and reading
        // on downwards from there does not retreat. prevBottom excludes the ad gap, so the gap
        // alone does not trigger it.
        if (curY > prevBot || !up) return
        Log.d(
            "ScrollMode",
            "[scroll-retreat-TRIGGER] scrollY=$curY prevBottom=$prevBot chIdx=" +
                "${host.currentChapterIndex} pendingRet=$retreatPending"
        )
        retreatTriggered = true
        retreatPending = true
        lastNavTime = System.currentTimeMillis()
        if (!scroller.isFinished) {
            scroller.abortAnimation()
        }
        dropRetreatedLines()
        host.emitEvent("onScrollChapterRetreat", Arguments.createMap())
    }

    // ── requestChapterForDrag — 不可滚动时，按拖动距离请求上/下一章 ─────────────
    fun requestChapterForDrag(deltaY: Float) {
        if (System.currentTimeMillis() - lastNavTime < 600L) return
        // Only content that cannot scroll turns a drag into a chapter request; scrollable content
        // uses pageScroll at its edges instead.
        if (getMaxScrollY() > 0f) return
        // 3% of the view height: a 2400 px view needs more than 72 px. A negative delta, finger
        // moving up, asks for the next chapter.
        val threshold = host.viewHeight * 0.03f
        if (deltaY < -threshold && host.hasNextChapter && navDirection <= 0) {
            navDirection = 1
            lastNavTime = System.currentTimeMillis()
            host.emitEvent("onChapterEnd", Arguments.createMap())
            host.emitEvent("onNextChapterReq", Arguments.createMap())
        } else if (deltaY > threshold && host.hasPrevChapter && prevBottom <= 0f && navDirection >= 0) {
            navDirection = -1
            lastNavTime = System.currentTimeMillis()
            host.emitEvent("onPrevChapterReq", Arguments.createMap())
        }
    }

    fun selectionFrame(): RectF? {
        val s = host.selectionStartEp
        val e = host.selectionEndEp
        // An empty selection inside one paragraph has no frame.
        if (s.paragraphIndex == e.paragraphIndex && e.charOffset <= s.charOffset) return null

        val padLeft = host.contentPadding.left.toFloat()
        val padTop = host.contentPadding.top.toFloat()
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE

        // Builds the union of each selected row's span, in view pixels after subtracting scrollY.
        host.forEachSelectedLine(host.selectionController.linesOf(lines)) { _, start, end, layout, fLines ->
            for (line in fLines) {
                val ls = layout.getLineStart(line.lineIndex)
                val le = layout.getLineEnd(line.lineIndex)
                val segStart = max(start, ls)
                val segEnd = min(end, le)
                if (segEnd > segStart) {
                    left = min(left, padLeft + layout.getPrimaryHorizontal(segStart))
                    // A segment that reaches the end of its row extends to getLineRight rather
                    // than the last glyph offset.
                    right = max(right, padLeft + if (segEnd == le) layout.getLineRight(line.lineIndex) else layout.getPrimaryHorizontal(segEnd))
                    val ty = padTop + line.yOffset - scrollY
                    val by = (layout.getLineBottom(line.lineIndex) - layout.getLineTop(line.lineIndex)) + ty
                    top = min(top, ty)
                    bottom = max(bottom, by)
                }
            }
        }

        // No row overlapped the selection, so no frame is reported.
        if (left == Float.MAX_VALUE) return null
        return RectF(left, top, right, bottom)
    }

    fun draw(canvas: Canvas) {
        renderer.drawScroll(canvas)
    }

    fun findLineAt(x: Float, y: Float): Pair<PageLine, Int>? {
        val padL = host.contentPadding.left
        // Screen to column coordinates; lines are searched by vertical span, so a tap in a spacer
        // gap or between paragraphs returns null.
        val localY = y - host.contentPadding.top + scrollY
        val localX = x - padL
        val line = lines.find { l ->
            val lay = l.layout; val top = l.yOffset; val bot = top + (lay.getLineBottom(l.lineIndex) - lay.getLineTop(l.lineIndex))
            localY >= top && localY < bot
        } ?: return null
        // The offset is within the paragraph's layout text, which includes the indent added by
        // paginator.indent.
        return Pair(line, line.layout.getOffsetForHorizontal(line.lineIndex, localX))
    }

    /** 长按选中所在词 */
    fun selectWordAt(x: Float, y: Float) {
        val (line, offset) = findLineAt(x, y) ?: return
        // Both anchors stay in one paragraph, spanning the word bounds host finds around the
        // offset.
        val (wordStart, wordEnd) = host.findWordBounds(line.layout.text, offset)
        host.selAnchorStart = SelectionPoint(line.paragraphIndex, wordStart)
        host.selAnchorEnd = SelectionPoint(line.paragraphIndex, wordEnd)
        // Ties the selection to the tapped line's chapter; dragHandleTo later accepts only lines
        // of that chapter.
        host.selectionController.chapterOffset = line.chapterOffset
        host.isSelecting = true
        host.activeHandle = 0
        host.invalidate()
        notifySelection()
    }

    // ── 对外只读访问 ──────────────────────────────────────
    fun getLines() = lines
    /**
     * Read-only views of the column state for host and the renderer.
     */
    fun getScrollY() = scrollY
    fun getCurChapterBottom() = curChapterBottom
    fun getNextChapterTop() = nextChapterTop
    fun isChapterAdvancePending() = chapterAdvancePending
    fun isRetreatPending() = retreatPending
    fun isSuppressNav() = suppressNav
    fun getPrevBottom() = prevBottom

    // ── 对外写入 ──────────────────────────────────────────
    fun setLines(v: List<PageLine>) { lines = v }
    /**
     * setLines only replaces the list; bounds stay as they are until recomputeLayoutBounds runs.
     */
    fun setScrollY(v: Float) { scrollY = v }
    fun setCurChapterBottom(v: Float) { curChapterBottom = v }
    fun setSuppressNav(v: Boolean) { suppressNav = v }
    fun setChapterAdvancePending(v: Boolean) { chapterAdvancePending = v }
    fun setRetreatPending(v: Boolean) { retreatPending = v }
    fun setPendingScrollY(v: Float) { pendingScrollY = v }

    // ── 向上预加载：视口内 prepend 上一章，保持视口内容不跳 ─────────
    fun prependChapter(prev: ChapterRaw) {
        // Lays out the previous chapter above the current lines and shifts everything down by its
        // height plus the ad gap, moving scrollY by the same amount so nothing on screen moves.
        if (lines.isEmpty()) return
        val width = host.viewWidth - host.contentPadding.left - host.contentPadding.right
        if (width <= 0) return
        val pbreak = host.textPaint.textSize * 1.5f
        val cgap = 24 * host.density
        val adGap = getAdSpacing()

        // 收集上一章排版行
        val prevLines = ArrayList<PageLine>(lines.size + 32)
        // The previous chapter is laid out from y 0 with chapterOffset -1, the same way as
        // layoutChapters' top preload.
        var y = 0f

        fun appendLayoutLines(layout: StaticLayout, pIndex: Int, isTitle: Boolean) {
            for (li in 0 until layout.lineCount) {
                val lineTop = layout.getLineTop(li).toFloat()
                val lh = layout.getLineBottom(li) - lineTop
                prevLines.add(PageLine(layout, li, pIndex, isTitle, y, -1))
                y += lh
            }
        }

        // 上一章标题
        if (prev.title.isNotEmpty()) {
            val hLayout = host.buildStaticLayout(prev.title, host.titlePaint, width)
            appendLayoutLines(hLayout, -1, true)
            y += cgap
        }
        // 上一章段落
        var idx = 0
        for (pi in prev.paragraphs) {
            val layout = host.buildStaticLayout(host.paginator.indent(pi), host.textPaint, width)
            // The break goes before each paragraph once any line exists, so it follows the title's
            // chapter gap, as in layoutChapters.
            if (prevLines.isNotEmpty()) y += pbreak
            appendLayoutLines(layout, idx, false)
            idx++
        }
        // The author note adds its own gaps to y, which therefore covers the whole previous
        // chapter when the shift is taken.
        layoutAuthorNote(prev.authorNote, width, { y += it }, ::appendLayoutLines)

        // 高度偏移量 = 上一章内容高度 + 广告间距
        val shift = y + adGap

        // 当前章节行偏移
        val offsetLines = ArrayList<PageLine>(lines.size)
        // The shift is the previous chapter's height, its author note included, plus the ad gap.
        for (cl in lines) offsetLines.add(cl.copy(yOffset = cl.yOffset + shift))

        // 合并：上一章在前，当前章在后
        val merged = ArrayList<PageLine>(prevLines.size + offsetLines.size)
        // The previous chapter's lines come first, keeping the column in ascending yOffset order.
        merged.addAll(prevLines)
        merged.addAll(offsetLines)
        lines = merged

        // 补偿 scrollY — 视口不跳！
        scrollY += shift
        // 更新内容边界
        recomputeLayoutBounds()
        // Auto-ad：偏移已有广告 spacer 的位置
        shiftAdSpacers(shift)
        // Auto-ad：prepend 也增加前置行，同步 scrollStamp
        val addedLines = merged.size - offsetLines.size
        // scrollStamp is a line index, so it grows by the number of prepended lines: 120 with 800
        // new lines becomes 920. A negative stamp means no ad yet and is left alone.
        if (host.adManager.scrollStamp >= 0L) {
            host.adManager.scrollStamp = host.adManager.scrollStamp + addedLines
        }
        // The chapter before the retreated one is in place: its boundary may retreat again.
        retreatTriggered = false
    }

    // ── 从行中重新计算布局边界（插入 / 删除行后重算）──
    fun recomputeLayoutBounds() {
        if (lines.isEmpty()) {
            prependShift = 0f
            curChapterBottom = 0f
            scrollAnchor = 0f
            prevBottom = 0f
            nextChapterTop = 0f
            contentHeight = 0f
            return
        }
        // A negative value means no line of that chapter has been seen yet.
        var minY = -1f  // 第一个 chapterOffset=0 的行
        var curEnd = 0f
        var minNextY = -1f  // 第一个 chapterOffset=1 的行
        var prevBot = 0f
        var maxBot = 0f

        for (l in lines) {
            val bot = l.yOffset + lineHeight(l)
            if (bot > maxBot) maxBot = bot
            // Lines are in ascending y, so minY and minNextY take the first line of their chapter
            // and curEnd the last current-chapter bottom.
            when (l.chapterOffset) {
                0 -> { if (minY < 0f) minY = l.yOffset; curEnd = bot }
                1 -> { if (minNextY < 0f) minNextY = l.yOffset }
                -1 -> { if (bot > prevBot) prevBot = bot }
            }
        }

        // With no current-chapter lines the shift is 0, so advanceChapter would move nothing.
        prependShift = if (minY < 0f) 0f else minY
        curChapterBottom = curEnd
        scrollAnchor = 0f
        prevBottom = prevBot
        nextChapterTop = if (minNextY < 0f) 0f else minNextY
        // The same reserve as in layoutChapters is added while no next chapter is laid out.
        contentHeight = maxBot + host.contentPadding.bottom +
            (if (nextChapterTop <= 0f) host.density * 76f + host.contentPadding.top else 0f)
    }

    fun retireOffscreenSpacers() {
        if (host.adManager.scrollSpacers.isEmpty()) return
        val cpTop = host.contentPaddingTop
        // Spacers are compared in line coordinates, so the content padding is removed from
        // scrollY.
        val visibleTop = scrollY - cpTop  // 视口顶部（不含 contentPaddingTop）

        // 完全滚出视口上方的 spacer
        val retired = host.adManager.scrollSpacers.filter { s -> s.contentY + s.height < visibleTop }
        // Only spacers fully above the viewport are closed; a spacer partly visible stays.
        if (retired.isEmpty()) return
        closeSpacers { it in retired }
    }

    /** 合上满足条件的 spacer 的间隙；只有完全在视口上方的 spacer 会让 scrollY 跟着上移 */
    fun closeSpacers(predicate: (ScrollAdSpacer) -> Boolean) {
        val closed = host.adManager.scrollSpacers.filter(predicate)
        // The viewport top is taken once, before any spacer closes, and spacer bottoms are
        // measured against it.
        val visibleTop = scrollY - host.contentPaddingTop
        var totalRetired = 0f
        for (spacer in closed) {
            // 1. 所有 yOffset >= spacerBottom 的行向上平移 spacer.height
            val newLines = lines.toMutableList()
            // Lines at or below the spacer bottom move up by the spacer height, closing the gap;
            // lines above it keep their place.
            val spacerBottom = spacer.contentY + spacer.height
            for (i in newLines.indices) {
                // Lines below the spacer move up by its height. For a spacer above the viewport,
                // the later scrollY subtraction keeps the visible text in place.
                if (newLines[i].yOffset >= spacerBottom)
                    newLines[i] = newLines[i].copy(yOffset = newLines[i].yOffset - spacer.height)
            }
            lines = newLines
            // 位于其下方、仍在使用的 spacer 随行一起上移
            for (i in host.adManager.scrollSpacers.indices) {
                val s = host.adManager.scrollSpacers[i]
                // Other live spacers below the closed one move with the lines so they stay in
                // their gaps.
                if (s !in closed && s.contentY >= spacerBottom) host.adManager.scrollSpacers[i] = s.copy(contentY = s.contentY - spacer.height)
            }

            // 2. 减小内容边界
            contentHeight -= spacer.height
            // Only gaps fully above the viewport move scrollY; closing a visible or lower gap lets
            // the content below it slide up on screen.
            if (spacerBottom < visibleTop) totalRetired += spacer.height
        }

        // 3. 视口上方的内容上移了，scrollY 也要跟上
        if (totalRetired > 0f) scrollY -= totalRetired
        // Chapter bounds are derived again from the moved lines; recomputeLayoutBounds also
        // rebuilds contentHeight.
        recomputeLayoutBounds()

        // 4. 从管理器删除这些 spacer
        host.adManager.removeSpacers { it in closed }
    }

    /**
     * Turns the previous chapter into the current one without moving any line: next-chapter lines
     * are dropped, -1 becomes 0 and 0 becomes 1.
     */
    fun dropRetreatedLines() {
        // 删除下一章(1)行，上一章(-1)变为当前章(0)，当前章(0)变为下一章(1)
        val newLines = ArrayList<PageLine>(lines.size)
        for (l in lines) {
            if (l.chapterOffset == 1) continue
            val newOffset = when (l.chapterOffset) {
                -1 -> 0; 0 -> 1
                else -> l.chapterOffset
            }
            newLines.add(l.copy(chapterOffset = newOffset))
        }
        lines = newLines
        // The selection controller's chapter index moves with the relabelling, so a selection in
        // the old current chapter now points at chapterOffset 1.
        host.selectionController.chapterOffset++
        recomputeLayoutBounds()

        // 夹住 scrollY 到合法范围
        val maxY = getMaxScrollY()
        // Dropping the next chapter shrinks the content, so scrollY is clamped into the new range.
        if (scrollY > maxY) scrollY = maxY
    }

    // 向下推进：删除上一章(-1)行，当前章变为上一章，下一章变为当前章，整体上移 prependShift
    fun advanceChapter() {
        // Equal to the first current-chapter line's y, so after the shift the chapter that becomes
        // previous starts at 0: a shift of 20456 moves scrollY 45000 to 24544.
        val shift = prependShift
        val rebuilt = ArrayList<PageLine>(lines.size)
        var purgedOld = 0
        for (l in lines) {
            when (l.chapterOffset) {
                -1 -> { purgedOld++ }
                // The old current chapter becomes the previous one and the old next chapter
                // becomes current; previous-chapter lines are counted and dropped.
                0  -> rebuilt.add(l.copy(chapterOffset = -1, yOffset = l.yOffset - shift))
                1  -> rebuilt.add(l.copy(chapterOffset = 0,  yOffset = l.yOffset - shift))
                else -> rebuilt.add(l.copy(yOffset = l.yOffset - shift))
            }
        }
        lines = rebuilt
        // The selection's chapter index follows the relabelling in the opposite direction from
        // dropRetreatedLines.
        host.selectionController.chapterOffset--
        scrollY -= shift
        recomputeLayoutBounds()

        // Auto-ad：旧行删除后，所有 spacer 必须同步上移（位置基准变了）
        shiftAdSpacers(-shift)
        // Auto-ad：旧行删除，scrollStamp 基准变了，需上移
        if (host.adManager.scrollStamp >= 0L) {
            // Each dropped line lowers the line index of everything after it, so the stamp drops
            // by that count and never below 0.
            host.adManager.scrollStamp = (host.adManager.scrollStamp - purgedOld).coerceAtLeast(0L)
        }
    }

    // ── 逐帧推进 scroller 动画，结束后回收 spacer 并检查边界 ──
    fun startScrollAnimation() {
        val runnable = object : Runnable {
            override fun run() {
                // Each frame reads the scroller's position and posts itself again until the
                // scroller finishes.
                if (scroller.computeScrollOffset()) {
                    val newY = scroller.currY.toFloat()
                    val maxY = getMaxScrollY()
                    val overscroll = getOverscrollHeight()
                    // Clamped to the same range as applyDrag: 0 with a previous chapter above,
                    // otherwise down into chapter 0's cover.
                    val finalY = newY.coerceIn(if (prevBottom > 0f) 0f else -overscroll, maxY)
                    // The direction of this frame decides whether checkRetreatTrigger may fire.
                    val up = finalY < scrollY
                    scrollY = finalY

                    // The same order as in applyDrag: bounds, advance, retreat, then ad spacing
                    // and placement on the final position.
                    host.updateScrollBoundary()
                    checkChapterBoundary()
                    checkRetreatTrigger(up)
                    adjustAdSpacing()
                    updateVisibleSpacer()
                    host.invalidate()
                    host.mainHandler.post(this)
                } else {
                    // When the animation ends, spacers that left the viewport are closed, progress
                    // is reported, and pageScroll handles any edge reached.
                    retireOffscreenSpacers()
                    adjustAdSpacing()
                    updateVisibleSpacer()
                    host.emitScrollProgress()
                    pageScroll()
                }
            }
        }
        host.mainHandler.post(runnable)
    }

    // ── 在当前章之后追加下一章 ─────────────
    fun appendChapter(next: ChapterRaw) {
        // Adds the next chapter below the current one without moving existing lines, so scrollY
        // stays as it is.
        if (lines.isEmpty()) return
        val width = host.viewWidth - host.contentPadding.left - host.contentPadding.right
        if (width <= 0) return
        val pbreak = host.textPaint.textSize * 1.5f
        val cgap = 24 * host.density
        val newLines = lines.toMutableList()
        // The next chapter starts one ad spacing below the current chapter's bottom, as in
        // layoutChapters.
        val startY = curChapterBottom + getAdSpacing()
        var y = startY

        fun appendNextLines(layout: StaticLayout, pIndex: Int, isTitle: Boolean) {
            for (li in 0 until layout.lineCount) {
                val lineTop = layout.getLineTop(li).toFloat()
                val lh = layout.getLineBottom(li) - lineTop
                // New lines carry chapterOffset 1, so recomputeLayoutBounds reads nextChapterTop
                // from them.
                newLines.add(PageLine(layout, li, pIndex, isTitle, y, 1))
                y += lh
            }
        }

        // 下一章标题
        if (next.title.isNotEmpty()) {
            val hLayout = host.buildStaticLayout(next.title, host.titlePaint, width)
            appendNextLines(hLayout, -1, true)
            y += cgap
        }
        // 下一章段落
        var idx = 0
        for (pi in next.paragraphs) {
            val layout = host.buildStaticLayout(host.paginator.indent(pi), host.textPaint, width)
            // The break is added once anything has been placed, title included, which matches the
            // spacing in layoutChapters.
            if (y > startY) y += pbreak
            appendNextLines(layout, idx, false)
            idx++
        }
        layoutAuthorNote(next.authorNote, width, { y += it }, ::appendNextLines)

        lines = newLines
        recomputeLayoutBounds()
        // Clears the one-shot guard so the new current chapter's bottom can trigger the next
        // advance.
        advanceTriggered = false
    }

    fun stopAutoScroll() {
        // 自动滚动停下即其落定：同拖动落定一样报告阅读位置
        if (autoScrolling) host.emitScrollProgress()
        // The flag is cleared before removing the tick; a tick already running returns at its
        // first check.
        autoScrolling = false
        autoScrollRunnable?.let { host.mainHandler.removeCallbacks(it) }
        autoScrollRunnable = null
    }

    /** 找中心最接近可视区中点的 spacer，定位广告容器 */
    fun updateVisibleSpacer() {
        val spacers = host.adManager.scrollSpacers
        val cpTop = host.contentPaddingTop.toFloat()
        val visibleTop = scrollY - cpTop
        // The height between the top and bottom content padding; visibleBottom adds it to scrollY.
        val screenH = host.viewHeight - cpTop - host.contentPaddingBottom
        val visibleBottom = scrollY + screenH

        // 与可视区相交的 spacer
        val onScreen = spacers.filter { s ->
            s.contentY < visibleBottom && s.contentY + s.height > visibleTop
        }

        // 取中心最接近可视区中点的 spacer
        val active = onScreen.minByOrNull {
            // Of the spacers overlapping the viewport, the one whose centre is nearest the
            // viewport centre hosts the ad.
            abs(it.contentY + it.height / 2f - (visibleTop + visibleBottom) / 2f)
        }
        // No spacer on screen: the container is hidden but kept, so it can be shown again without
        // mounting.
        if (active == null) {
            host.adManager.adContainer?.let { if (it.visibility == View.VISIBLE) it.visibility = View.INVISIBLE }
            return
        }

        // 按需创建 ad view
        if (host.adManager.adContainer == null) {
            // The ad view is mounted lazily, for the slot of the first spacer that comes on
            // screen.
            host.adManager.mountAdView(active.slotIndex)
        }

        val adView = host.adManager.adContainer ?: return
        Log.d("ScrollAdDebug", "[adPos] onScreen spacer contentY=${active.contentY} height=${active.height} slot=${active.slotIndex} mounted=${host.adManager.activeSlot}")

        // spacer 上下相邻的行（0.5px 容差）
        val scrollLines = host.scrollLines
        // The ad is placed between the nearest line ending above the spacer and the first line
        // starting at its bottom, with half a pixel of tolerance each way.
        val aboveLine = scrollLines.lastOrNull { it.yOffset + lineHeight(it) <= sampleY(active.contentY) }
        val belowLine = scrollLines.firstOrNull { it.yOffset >= (active.contentY + active.height - 0.5f) }

        // Without a line on both sides, as at the ends of the column, the ad is hidden.
        if (aboveLine == null || belowLine == null) {
            if (adView.visibility == View.VISIBLE) adView.visibility = View.INVISIBLE
            return
        }

        // 按上下两行的字形留白居中定位广告
        val aboveLay = aboveLine.layout
        val aboveIdx = aboveLine.lineIndex
        val belowLay = belowLine.layout
        val belowIdx = belowLine.lineIndex
        val aFm = aboveLay.paint.fontMetrics
        val bFm = belowLay.paint.fontMetrics
        // Blank space under the above line's glyph descent.
        val aGap = aboveLay.getLineBottom(aboveIdx) - aboveLay.getLineBaseline(aboveIdx) - aFm.descent
        // Blank space over the below line's glyph ascent, less aGap; for example, 20 px of blank
        // above the text with aGap 6 gives bGap 14.
        val bGap = (belowLay.getLineBaseline(belowIdx) - belowLay.getLineTop(belowIdx) + bFm.ascent) - aGap
        // The ad's top goes to the above line's bottom on screen plus half of bGap, 7 px in that
        // example, evening out the blank on both sides.
        val targetY = aboveLine.yOffset + (aboveLay.getLineBottom(aboveIdx) - aboveLay.getLineTop(aboveIdx)) + cpTop - scrollY + bGap / 2f

        // 若当前 slot 不对，切换 view
        if (active.slotIndex != host.adManager.activeSlot) {
            // Several spacers can use different slots, so the mounted view is switched when the
            // nearest spacer changes.
            host.adManager.mountAdView(active.slotIndex)
        }

        adView.translationX = 0f
        adView.translationY = targetY

        // On first show, the ad view is asked to lay out again so it takes its size at the new
        // position.
        if (adView.visibility != View.VISIBLE) {
            adView.visibility = View.VISIBLE
            host.adManager.adView?.requestLayout()
        }
    }
}
