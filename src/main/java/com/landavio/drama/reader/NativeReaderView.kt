/*
 * Shows one chapter of a book inside a React Native host, either as pages or as a continuous
 * scroll, and sends reading position, selections and taps back to JavaScript as events. Setters
 * called from the JS side (chapter data, font size, line height, insets, page mode, banner) store
 * their input and then call repaginate. repaginate rebuilds the pages through PageLayout, puts a
 * cover page in front of chapter 0, lays out the neighbouring chapters and chooses the page to
 * land on. Drawing and touch go by pageMode to a ScrollMode, CurlMode or PageTouchHandler, each
 * created on first use and given this view. Drag and animation state lives in PageTurnController
 * and selection state lives in ScrollState, and the properties here only forward to them. After
 * every page change, notifyPageState keeps the ad manager in step and emits onPageChanged and
 * onPageSignature.
 */
package com.landavio.drama.reader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.landavio.drama.reader.controller.AdPageManager
import com.landavio.drama.reader.controller.CoverPageData
import com.landavio.drama.reader.controller.PageLayout
import com.landavio.drama.reader.controller.PageTurnController
import com.landavio.drama.reader.controller.ScrollState
import com.landavio.drama.reader.controller.SelectionPoint
import com.landavio.drama.reader.mode.CoverMode
import com.landavio.drama.reader.mode.CurlMode
import com.landavio.drama.reader.mode.HorizontalMode
import com.landavio.drama.reader.mode.NoneMode
import com.landavio.drama.reader.mode.PageTouchHandler
import com.landavio.drama.reader.mode.ScrollMode
import com.landavio.drama.reader.renderer.BookDetailRenderer
import com.landavio.drama.reader.renderer.CommentBubbleRenderer
import com.landavio.drama.reader.renderer.PageRenderer
import kotlin.math.abs
import app.reader.model.ChapterRaw
import app.reader.model.CoverHitArea
import app.reader.model.HighlightRange
import app.reader.model.Page
import app.reader.model.PageLine
import app.reader.model.ScrollAnchor
import app.reader.model.ThemePalette

class NativeReaderView(context: Context) : FrameLayout(context), CommentBubbleRenderer.RendererHost {

    /**
     * It receives this view as its RendererHost, which is why many properties in this class are
     * overrides.
     */
    internal val commentRenderer = CommentBubbleRenderer(context, this)
    // 统一分页
    internal val paginator = PageLayout()
    /**
     * Draws the lines of a Page offset by the content padding. It also draws the centred loading
     * messages.
     */
    internal val pageRenderer = PageRenderer(this)

    // 系统导航栏/手势区域的底部 inset（封面页绘制用）
    private var systemBottomInset = 0

    /**
     * FrameLayout is created with willNotDraw set, so without setWillNotDraw(false) onDraw would
     * never run and no page would appear.
     */
    init {
        setWillNotDraw(false)
        // The inset used by the cover drawing is the larger of the system window bottom inset and,
        // from API 29, the bottom gesture inset. The insets are returned unconsumed so child
        // views, such as the ad view, still receive them.
        @Suppress("DEPRECATION")
        setOnApplyWindowInsetsListener { _, insets ->
            systemBottomInset = maxOf(
                insets.systemWindowInsetBottom,
                if (Build.VERSION.SDK_INT >= 29) insets.systemGestureInsets.bottom else 0
            )
            insets
        }
    }

    // ===== 翻页模式处理器（按需创建） =====
    private var scrollMode: ScrollMode? = null
    /**
     * These handlers are created on first use by the ensure methods. flipMode is set back to null
     * when the mode changes, so the next ensureFlipMode builds the class that matches the new
     * pageMode.
     */
    internal var curlMode: CurlMode? = null
    private var flipMode: PageTouchHandler? = null

    /**
     * Main-looper handler. Long-press runnables and the delayed ad tasks in notifyPageState are
     * posted on it, and clearLongPress removes callbacks from it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    // ===== 数据 =====
    private var theme = "day"
    /**
     * Font size in pixels, scaled from dp by density. With the default 16 and a density of 3 it is
     * 48px. setFontSize keeps it in step with textPaint and titlePaint.
     */
    internal var fontSizePx = density * 16f
    /**
     * Multiplied by fontSizePx to give the line height. For example, 48px × 1.8333334 ≈ 88px per
     * line. Changing it through setLineHeight forces a full repaginate.
     */
    private var lineHeightFactor = 1.8333334f
    /**
     * After setPageMode this is always one of scroll, curl, none, cover or horizontal. Any other
     * input falls back to horizontal.
     */
    internal var pageMode = "horizontal"
    // 自定义背景色（null=随主题）
    private var customBgColor: Int? = null

    /**
     * Title and body paragraphs of the current chapter. repaginate reads them. setChapter replaces
     * them, and so do the scroll-mode advance and retreat paths.
     */
    internal var chapterTitle: String = ""
    internal var paragraphs: List<String> = emptyList()

    /**
     * Written only inside this class, by setChapter. Unlike the author fields below, it does not
     * invalidate the view, because the callers repaginate or invalidate themselves.
     */
    @Volatile
    override var authorNoteParagraphs: List<String> = emptyList()
        private set

    // 书籍标识（用于评论）
    @Volatile
    override var authorName: String = ""
        set(value) { if (field != value) { field = value; curlMode?.clearBitmapCache(); invalidate() } }

    /**
     * Like the other volatile author fields, the setter redraws only when the value actually
     * changes, so repeated identical props from JS cost nothing.
     */
    @Volatile
    override var authorAvatarUrl: String = ""
        set(value) { if (field != value) { field = value; curlMode?.clearBitmapCache(); invalidate() } }

    override var commentCounts = IntArray(0)

    @Volatile
    override var commentsDisabled = false
        set(value) { if (field != value) { field = value; curlMode?.clearBitmapCache(); invalidate() } }

    /**
     * The setter invalidates only on a real change, the same pattern the author fields use.
     */
    override var discussionCount = 0
        set(value) { if (field != value) { field = value; curlMode?.clearBitmapCache(); invalidate() } }

    /**
     * Indexed by paragraph index. hasAuthorAt returns false for any index outside the array,
     * including when no flags were ever set.
     */
    private var authorCommentFlags = BooleanArray(0)

    // Paginated pages (computed)
    override var pages: List<Page> = emptyList()
    /**
     * Index into pages, which may include the injected cover page and ad pages. It is not the same
     * as the number of text pages read.
     */
    override var currentPageIndex = 0

    // 相邻章节预分页缓存（章节级滑动）
    internal var nextChapterPages: List<Page> = emptyList()
    /**
     * Neighbouring chapters laid out ahead of time from the raw data in setChapter. Drag previews
     * show their first or last page when the current chapter runs out.
     */
    internal var prevChapterPages: List<Page> = emptyList()
    internal var nextChapterRaw: ChapterRaw? = null
    internal var prevChapterRaw: ChapterRaw? = null
    internal var currentChapterIndex: Int = 0
    /**
     * These flags come from setHasNextChapter and setHasPrevChapter. When a neighbour is expected
     * but not yet laid out, the preview draws a loading page.
     */
    internal var hasNextChapter = false
    internal var hasPrevChapter = false
    /**
     * Set from the chapter payload, or by setPageMode leaving the scroll cover. It makes
     * repaginate land on page 0, and it is cleared once a repaginate yields any pages.
     */
    private var landOnCover = false
    /**
     * Set whenever landOnCover is set. It is cleared when a new chapter arrives without
     * landOnCover, and setPageMode sets it to whether the cover shows.
     */
    internal var scrollPendingCoverLand = false
    /**
     * Recomputed at the start of each repaginate: true only when the current page was the cover
     * and no explicit initial page or chapter switch is pending.
     */
    private var coverPageShowing = false

    // 模式切换时保留的锚点
    internal var modeSwitchAnchor: ScrollAnchor? = null
    /**
     * One-shot landing targets from setChapter. The paged-mode branch of repaginate consumes them
     * once pages exist; in scroll mode the paragraph and offset are cleared only after the scroll
     * position is restored from them.
     */
    internal var initialPage: Int? = null
    internal var initialScrollParagraph: Int? = null
    internal var initialScrollCharOffset: Int? = null

    /**
     * The host object answers with live getters, so the ad manager always reads this view's
     * current mode, padding, size and pages instead of values captured at construction.
     */
    internal val adManager = AdPageManager(
        context,
        mainHandler,
        object : AdPageManager.AdPageHost {
            // Same formula as lineHeightPx below, so the ad layout uses the body line height.
            override val adTopMargin: Float get() = fontSizePx * lineHeightFactor
            override fun isSettling(): Boolean = curlMode?.getSimAnim()?.isRunning() == true
            override fun isDragging(): Boolean = curlMode?.isDragging() == true
            override val mode: String get() = this@NativeReaderView.pageMode
            override fun isAnimating(): Boolean = isCoverMode()
            override val scrollDelta: Float get() = dragOffset
            override val contentPaddingLeft: Int get() = contentPadding.left
            override val contentPaddingRight: Int get() = contentPadding.right
            override val contentPaddingTop: Int get() = contentPadding.top
            override val currentPageIndex: Int get() = this@NativeReaderView.currentPageIndex
            override val pages: List<Page> get() = this@NativeReaderView.pages
            override val viewHeight: Int get() = this@NativeReaderView.viewHeight
            override val viewWidth: Int get() = this@NativeReaderView.viewWidth
        },
        object : AdPageManager.AdPageCallback {
            // Touches that land on the ad view go to the scroll handler in scroll mode and to this
            // view's own dispatch otherwise.
            override fun forwardTouch(ev: MotionEvent) {
                if (pageMode == "scroll") scrollMode?.onTouchEvent(ev)
                else this@NativeReaderView.onTouchEvent(ev)
            }
            // Closing the ad removes the ad page the reader is currently on. removeAdPage does
            // nothing if the current page is not an ad.
            override fun onAdClosed() { removeAdPage() }
            override fun onAdGapClosed(slot: Int) { scrollMode?.closeSpacers { it.slotIndex == slot }; invalidate() }
            override fun attachAdView(container: FrameLayout, params: FrameLayout.LayoutParams) { addView(container, params) }
            override fun onAdRendered() { scrollMode?.updateScrollState() }
            // When a drag starts over the ad, any pending long press is cancelled first, so a
            // selection cannot begin under the drag.
            override fun onDragStart(downX: Float, downY: Float, ev: MotionEvent) {
                clearLongPress()
                if (pageMode == "scroll") {
                    val mode = scrollMode
                    if (mode != null) {
                        // Builds an ACTION_DOWN at the original press point, using the original
                        // downTime, so the scroll handler sees a complete gesture before it
                        // receives the current move event.
                        val down = MotionEvent.obtain(ev.downTime, ev.downTime, MotionEvent.ACTION_DOWN, downX, downY, 0)
                        mode.onTouchEvent(down); down.recycle(); mode.onTouchEvent(ev)
                    }
                } else if (pageMode == "curl") {
                    // Curl mode is created if needed and gets the same synthetic DOWN followed by
                    // the real event.
                    val mode = ensureCurlMode()
                    val down = MotionEvent.obtain(ev.downTime, ev.downTime, MotionEvent.ACTION_DOWN, downX, downY, 0)
                    mode.onTouchEvent(down); down.recycle(); mode.onTouchEvent(ev)
                } else {
                    // Horizontal-style modes: an animation still running is cancelled, and if it
                    // was heading to a valid page the view jumps there first. The new drag then
                    // starts from the page the reader was turning to.
                    val oldTarget = animTargetIndex
                    cancelAnimation()
                    if (oldTarget != null && pages.isNotEmpty() && oldTarget >= 0 && oldTarget < pages.size) currentPageIndex = oldTarget
                    animTargetIndex = null
                    touchStartX = downX; touchStartY = downY; isDragging = true
                    // The drag begins already offset by the distance moved since the original
                    // press, so the page does not jump when the ad hands the gesture over.
                    dragOffset = computeDragOffset(downX, downY, ev.x)
                    velocityTracker?.recycle(); velocityTracker = VelocityTracker.obtain(); velocityTracker?.addMovement(ev)
                    // Stops parent views from intercepting the rest of this gesture once the view
                    // has claimed the drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    invalidate()
                }
            }
            // Refreshing curl ads rebuilds every page.
            override fun requestRefresh() { repaginate() }
        }
    )

    // ===== 首页书籍详情页 =====
    private val coverController = CoverPageData(object : CoverPageData.DataListener {
        // postInvalidate queues the redraw on the UI thread, whichever thread reported the change,
        // and clears the curl cache, or its cached cover would keep the placeholders.
        override fun onDataChanged() { postInvalidate() }
    })
    private val coverRenderer = BookDetailRenderer(context)

    /**
     * Owns drag offset, target page, chapter-turn flags and the turn animation. The forwarding
     * properties further down are the only way this class touches that state.
     */
    internal val pageTurn = PageTurnController(mainHandler, this)
    /**
     * Movement in pixels below which a touch still counts as a tap rather than a drag.
     */
    internal val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    // 文本选择
    internal val selectionController = ScrollState()
    /**
     * Delay in milliseconds before a held press is treated as a long press for word selection.
     */
    internal val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
    internal var velocityTracker: VelocityTracker? = null
    /**
     * Fling velocity bounds in pixels per second, for the mode handlers that use velocityTracker.
     */
    internal val maximumFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()
    internal val minimumFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity.toFloat()

    // Paints
    override val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = fontSizePx; color = palette.textColor }
    /**
     * Title text is 1.3 times the body size and fake-bold. setFontSize keeps this ratio when the
     * size changes.
     */
    internal val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = fontSizePx * 1.3f; color = palette.textColor; isFakeBoldText = true }
    internal val bgPaint = Paint().apply { style = Paint.Style.FILL }
    internal val loadingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = palette.indicatorColor }
    override val discussionTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    override val discussionCountPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    internal val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1A00D5BC; style = Paint.Style.FILL }
    internal val selectionBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF00D5BC.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f }
    internal val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF00D5BC.toInt(); style = Paint.Style.FILL }
    internal val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55FFD700; style = Paint.Style.FILL }
    internal val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f }
    /**
     * Dash pattern of 6dp drawn and 4dp skipped, scaled by density; used for dashed underlines.
     */
    internal val dashedEffect = DashPathEffect(floatArrayOf(density * 6f, density * 4f), 0f)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33000000; style = Paint.Style.FILL }

    // Reading highlights
    internal var highlights: List<HighlightRange> = emptyList()
    /**
     * Content box insets in pixels, set only by updateContentPadding. Page line coordinates are
     * relative to its left and top, so every hit test subtracts them and every draw adds them.
     */
    internal val contentPadding = Rect()

    /**
     * These paints are created on first access rather than with the view.
     */
    override val bubbleTextPaint: TextPaint by lazy { TextPaint(Paint.ANTI_ALIAS_FLAG) }
    private val bubbleBorderPaint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = density * 1f } }

    init {
        setBackgroundColor(palette.bgColor)
        updateContentPadding()
    }

    // Dynamic padding for notch/cutout screens
    private var topInsetDp = 0
    /**
     * Extra top and bottom safe-area insets in dp from JS. updateContentPadding adds them to the
     * base margin.
     */
    private var bottomInsetDp = 0

    // ===== 底部 Banner =====
    internal var bannerActive = false
        private set
    /**
     * Height in pixels taken from the content area by the banner. It is 0 when the banner is
     * inactive.
     */
    internal var bannerInsetPx = 0
        private set
    /**
     * 1-based page number from which the banner layout applies, in the same numbering as the
     * current field of onPageChanged. Int.MAX_VALUE means no banner.
     */
    internal var bannerFromPage = Int.MAX_VALUE
        private set
    /**
     * Filled by the cover snapshot each time the cover is drawn, and then tested by handleTap.
     * Cover taps therefore match what was last drawn.
     */
    internal val coverHitRects: MutableList<CoverHitArea> = ArrayList()

    /**
     * Size from the last onSizeChanged. Both stay 0 until layout, and until then repaginate
     * returns early without building pages.
     */
    override var viewWidth = 0
    override var viewHeight = 0

    // ===== 访问器 =====
    override val density: Float get() = resources.displayMetrics.density
    /**
     * Read-only accessors for the renderers; the padding getters forward the fields of
     * contentPadding.
     */
    override val indicatorColor: Int get() = palette.indicatorColor
    override val contentPaddingLeft: Int get() = contentPadding.left
    override val contentPaddingTop: Int get() = contentPadding.top
    override val contentPaddingRight: Int get() = contentPadding.right
    override val contentPaddingBottom: Int get() = contentPadding.bottom

    /**
     * These three throw if scrollMode is null, so every caller first checks that pageMode is
     * scroll. setPageMode creates the handler before switching to that mode.
     */
    override var scrollLines: List<PageLine>
        get() = scrollMode!!.getLines()
        set(v) { scrollMode!!.setLines(v) }
    override var scrollY: Float
        get() = scrollMode!!.getScrollY()
        set(v) { scrollMode!!.setScrollY(v) }
    override var currentChapterBottomY: Float
        get() = scrollMode!!.getCurChapterBottom()
        set(v) { scrollMode!!.setCurChapterBottom(v) }

    /**
     * Rebuilt on every access from the theme name, with the custom background, when set, replacing
     * the background and the text colour.
     */
    internal val palette: ThemePalette
        get() {
            val base = ThemePalette.forPreset(theme)
            val customBg = customBgColor
            return if (customBg != null) base.withBackground(customBg) else base
        }
    /**
     * Current line height in pixels, for example 48px × 1.8333334 ≈ 88px.
     */
    internal val lineHeightPx: Float get() = fontSizePx * lineHeightFactor

    /**
     * Plain forwarders to pageTurn; no state of their own is kept here.
     */
    internal var dragOffset: Float get() = pageTurn.dragOffset; set(v) { pageTurn.dragOffset = v }
    internal var isDragging: Boolean get() = pageTurn.isInteractiveDragging; set(v) { pageTurn.isInteractiveDragging = v }
    internal var animTargetIndex: Int? get() = pageTurn.animTargetPageIndex; set(v) { pageTurn.animTargetPageIndex = v }
    internal var pendingChapterLanding: Boolean get() = pageTurn.awaitingChapterReload; set(v) { pageTurn.awaitingChapterReload = v }
    private var pendingChapterSwitch: Boolean get() = pageTurn.isChapterTurning; set(v) { pageTurn.isChapterTurning = v }
    internal var touchStartX: Float get() = pageTurn.touchStartX; set(v) { pageTurn.touchStartX = v }
    internal var touchStartY: Float get() = pageTurn.touchStartY; set(v) { pageTurn.touchStartY = v }

    /**
     * Plain forwarders to selectionController, the single owner of selection and long-press state.
     */
    internal var activeHandle: Int get() = selectionController.activeHandle; set(v) { selectionController.activeHandle = v }
    internal var longPressCheck: Runnable? get() = selectionController.longPressCheck; set(v) { selectionController.longPressCheck = v }
    internal var longPressX: Float get() = selectionController.longPressX; set(v) { selectionController.longPressX = v }
    internal var longPressY: Float get() = selectionController.longPressY; set(v) { selectionController.longPressY = v }
    internal var selAnchorStart: SelectionPoint get() = selectionController.start; set(v) { selectionController.start = v }
    internal var selAnchorEnd: SelectionPoint get() = selectionController.end; set(v) { selectionController.end = v }
    internal var isSelecting: Boolean get() = selectionController.isSelecting; set(v) { selectionController.isSelecting = v }
    internal val selectionStartEp: SelectionPoint get() = selectionController.earlier
    internal val selectionEndEp: SelectionPoint get() = selectionController.later

    /**
     * Gathers text from the start of the current page. The cover and ad pages give an empty
     * string.
     */
    private fun pageSignature(): String {
        val p = pages.getOrNull(currentPageIndex) ?: return ""
        if (p.isCover || p.isAd) return ""
        val sb = StringBuilder()
        for (line in p.lines) {
            val lay = line.layout
            // A line's characters are taken from its StaticLayout by start and end offset,
            // followed by a space; the loop stops once 100 characters are collected.
            val s = lay.getLineStart(line.lineIndex)
            val e = lay.getLineEnd(line.lineIndex)
            if (e > s) sb.append(lay.text.subSequence(s, e))
            sb.append(' ')
            if (sb.length >= 100) break
        }
        // Trimmed and then cut to 80 characters. For example, two lines of 60 characters give 122
        // characters with spaces, and the first 80 are kept.
        var str = sb.toString().trim()
        if (str.length > 80) str = str.substring(0, 80)
        return str
    }

    // ===========================================================================
    // 选区 Rect 计算
    // ===========================================================================
    private fun computeSelectionFrame(page: Page): RectF? {
        // Returns the union of the selected parts of each line on this page, in view pixels, or
        // null when nothing on the page is selected.
        val startEp = selectionStartEp
        val endEp = selectionEndEp
        // An empty or reversed range inside one paragraph has no frame.
        if (startEp.paragraphIndex == endEp.paragraphIndex && endEp.charOffset <= startEp.charOffset) return null

        val pl = contentPadding.left.toFloat()
        val pt = contentPadding.top.toFloat()

        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE

        forEachSelectedLine(page.lines) { _, selStart, selEnd, lay, lines ->
            for (line in lines) {
                val lStart = lay.getLineStart(line.lineIndex)
                val lEnd = lay.getLineEnd(line.lineIndex)
                val s = selStart.coerceIn(lStart, lEnd)
                val e = selEnd.coerceIn(lStart, lEnd)
                if (e <= s) continue
                val left = pl + lay.getPrimaryHorizontal(s)
                // When the selection runs to the end of the line, getLineRight is used so the last
                // glyph's full width is included.
                val right = pl + if (e == lEnd) lay.getLineRight(line.lineIndex) else lay.getPrimaryHorizontal(e)
                val top = pt + line.yOffset
                val bottom = top + (lay.getLineBottom(line.lineIndex) - lay.getLineTop(line.lineIndex))
                if (left < minX) minX = left
                if (top < minY) minY = top
                if (right > maxX) maxX = right
                if (bottom > maxY) maxY = bottom
            }
        }

        // If no line contributed, the minimum is still at its starting value, so there is nothing
        // to frame.
        if (minX == Float.MAX_VALUE) return null
        return RectF(minX, minY, maxX, maxY)
    }

    private fun currentPageLines(): List<PageLine> = pages.getOrNull(currentPageIndex)?.lines ?: emptyList()

    private fun updateContentPadding() {
        // 20dp margins on every side, with the top and bottom insets added. For example, at a
        // density of 3 with topInsetDp 24: top = 72 + 60 = 132px and left = right = 60px.
        val p = (20 * density).toInt()
        val top = (topInsetDp * density).toInt() + p
        val bottom = (bottomInsetDp * density).toInt() + p
        contentPadding.set(p, top, p, bottom)
    }

    /**
     * Lazily creates and caches the curl handler; later calls return the same instance until the
     * view goes away.
     */
    private fun ensureCurlMode(): CurlMode {
        curlMode?.let { return it }
        val created = CurlMode(this)
        curlMode = created
        return created
    }

    /**
     * Lazily creates the touch handler for the paged mode: CoverMode, NoneMode, or
     * HorizontalMode for horizontal. The cached instance keeps the class chosen when it was
     * built, which is why setPageMode clears it.
     */
    private fun ensureFlipMode(): PageTouchHandler {
        flipMode?.let { return it }
        val created = when (pageMode) {
            "cover" -> CoverMode(this)
            "none" -> NoneMode(this)
            else -> HorizontalMode(this)
        }
        flipMode = created
        return created
    }

    /**
     * Creates and caches the scroll handler on first call. onDraw and setPageMode call it.
     */
    private fun ensureScrollMode(): ScrollMode {
        scrollMode?.let { return it }
        val created = ScrollMode(this)
        scrollMode = created
        return created
    }

    /**
     * Any character that is not a letter or digit ends a word; Chinese characters count as
     * letters.
     */
    private fun isWordSeparator(ch: Char): Boolean = !Character.isLetterOrDigit(ch)

    // 选区端点手柄中心：isStart 时位于行顶之上，否则位于行底之下
    private fun handleCenter(
        firstLineByPara: Map<Int, PageLine>, lines: List<PageLine>, ep: SelectionPoint, offsetX: Float,
        yBase: (PageLine) -> Float, isStart: Boolean, handleR: Float
    ): FloatArray? {
        // The handle needs the paragraph's first line on this page for its layout, and the exact
        // line holding the offset must also be on the page. Otherwise it returns null and no
        // handle is drawn or hit.
        val first = firstLineByPara[ep.paragraphIndex] ?: return null
        val layout = first.layout
        // The offset is clamped to the paragraph text, so a stale offset past the end still maps
        // to the last line.
        val off = ep.charOffset.coerceIn(0, layout.text.length)
        val lineForOffset = layout.getLineForOffset(off)
        val line = lines.firstOrNull { it.paragraphIndex == ep.paragraphIndex && it.lineIndex == lineForOffset } ?: return null
        val x = offsetX + layout.getPrimaryHorizontal(off)
        val fm = layout.paint.fontMetrics
        val baseline = layout.getLineBaseline(line.lineIndex) - layout.getLineTop(line.lineIndex)
        val ascent = -fm.ascent
        val descent = fm.descent
        val y = yBase(line) + baseline
        // The start handle sits one radius above the ascent of its line and the end handle one
        // radius below the descent. For example, with the baseline at y=100, ascent 40 and a
        // radius of 16, the start handle sits at y=44.
        return floatArrayOf(x, if (isStart) y - ascent - handleR else y + descent + handleR)
    }

    // ===== 主题 =====
    private fun updatePaints() {
        // Recolours paints and background after a theme or custom colour change. It does not
        // repaginate, because colours do not change layout.
        textPaint.color = palette.textColor
        titlePaint.color = palette.textColor
        loadingPaint.color = palette.indicatorColor
        setBackgroundColor(palette.bgColor)
        curlMode?.clearBitmapCache()
        invalidate()
    }

    private fun pageHandleCenters(): Pair<FloatArray?, FloatArray?> {
        // Both handles are null when the page index is out of range.
        val page = pages.getOrNull(currentPageIndex) ?: return Pair(null, null)
        val left = contentPadding.left.toFloat()
        val top = contentPadding.top.toFloat()
        // Handle radius of 5.5dp, the same value used in scrollHandleCenters and hitTestHandle, so
        // drawing and hit testing agree.
        val handleR = density * 5.5f
        val firstLineByPara = page.lines.groupBy { it.paragraphIndex }.mapValues { it.value.first() }
        return Pair(
            handleCenter(firstLineByPara, page.lines, selectionStartEp, left, { it.yOffset + top }, true, handleR),
            handleCenter(firstLineByPara, page.lines, selectionEndEp, left, { it.yOffset + top }, false, handleR)
        )
    }

    // 章节级预分页（切换章节时用）
    private fun buildChapterPages(ch: ChapterRaw): List<Page> {
        // Neighbouring chapters are laid out with the same content box and paints as the current
        // chapter, but with no start anchor and no banner height, so their pages match a
        // full-height layout.
        return paginateInternal(ch.title, ch.paragraphs, ch.authorNote)
    }

    // 统一分页内部方法
    private fun paginateInternal(
        title: String, paras: List<String>, authorNote: List<String>,
        startAnchor: Pair<Int, Int>? = null, contentHOverride: Int? = null,
        keepTitle: Boolean = false
    ): List<Page> = paginator.paginate(
        title, paras, authorNote,
        viewWidth - contentPadding.left - contentPadding.right,
        contentHOverride ?: (viewHeight - contentPadding.top - contentPadding.bottom),
        density, textPaint, titlePaint, lineHeightFactor,
        startAnchor, keepTitle
    )

    // ===== RN 数据解析 =====
    private fun parseRawChapter(map: ReadableMap?): ChapterRaw? {
        // Returns null for a missing map, and also when both title and paragraphs are empty.
        // Paragraph entries without text are skipped, and only the paragraphs array of the author
        // note is read.
        if (map == null) return null
        val title = map.getString("title") ?: ""
        val pArr = map.getArray("paragraphs")
        val paragraphs = mutableListOf<String>()
        pArr?.let {
            for (i in 0 until it.size()) {
                it.getMap(i)?.getString("text")?.let { t -> paragraphs.add(t) }
            }
        }
        val authorNoteMap = map.getMap("authorNote")
        val authorNote = mutableListOf<String>()
        authorNoteMap?.let { m ->
            m.getArray("paragraphs")?.let { arr ->
                for (i in 0 until arr.size()) { arr.getString(i)?.let { s -> authorNote.add(s) } }
            }
        }
        if (title.isEmpty() && paragraphs.isEmpty()) return null
        return ChapterRaw(title, paragraphs, authorNote)
    }

    // ===== 内部：重新分页 =====
    private fun repaginate() {
        // Logs the calling method and line taken from the stack, next to the chapter and drag
        // state.
        val caller = Throwable().stackTrace.getOrNull(1)?.let { "${it.methodName}:${it.lineNumber}" } ?: "?"
        Log.d("NativeReaderView", "[rep] caller=$caller chIdx=$currentChapterIndex paras=${paragraphs.size} drag=$dragOffset ip=$initialPage")
        // Any selection is cleared and the selection's paragraph and author-note counts are set
        // before the old pages are replaced.
        resetSelection()
        selectionController.paraCount = paragraphs.size
        selectionController.footerCount = authorNoteParagraphs.size
        // Nothing can be laid out before the view has a size; onSizeChanged calls this method
        // again once it does.
        if (viewWidth <= 0 || viewHeight <= 0) return
        // With the banner on, the whole chapter is reflowed at the reduced height below, so the
        // banner applies from page 1.
        if (bannerActive) bannerFromPage = 1
        textPaint.color = palette.textColor
        titlePaint.color = palette.textColor
        loadingPaint.color = palette.indicatorColor
        // An ongoing turn animation keeps its dragOffset and landing state. Otherwise drag state
        // is reset, so the new pages are not drawn shifted.
        if (!isAnimating()) {
            cancelAnimation()
            dragOffset = 0f
            pendingChapterLanding = false
        }
        curlMode?.clearBitmapCache()

        val hasInitialPage = initialPage != null
        // Tells repaginate to stay on the cover only when the cover was showing and neither an
        // initial page nor a chapter switch asks to land elsewhere.
        coverPageShowing = !hasInitialPage && !pendingChapterSwitch && pages.getOrNull(currentPageIndex)?.isCover == true
        // 重排前当前页的首个正文行，作为重排后的定位锚点
        val anchorLine = if (!hasInitialPage && !pendingChapterSwitch && !coverPageShowing) {
            // The anchor is the first body line of the current page, not a title line or a line
            // with paragraphIndex below 0. Its paragraph and start offset are looked up in the new
            // pages.
            pages.getOrNull(currentPageIndex)?.lines?.firstOrNull { !it.isTitle && it.paragraphIndex >= 0 }
        } else null
        val anchorPara = anchorLine?.paragraphIndex
        val anchorOffset = anchorLine?.layout?.getLineStart(anchorLine.lineIndex)

        // 滚动模式：scrollY<0 表示停在章首封面区
        val scrollInCover = pageMode == "scroll" && scrollY < 0f
        // In scroll mode the reading position is taken from scrollY before the rebuild. The &&
        // order keeps scrollY and scrollLines from being read outside scroll mode, where they
        // would throw.
        val scrollAnchor = if (!hasInitialPage && !pendingChapterSwitch && pageMode == "scroll" && scrollLines.isNotEmpty() && !scrollInCover) {
            paginator.positionAt(scrollLines, scrollY)
        } else null
        var coverRatio = 0f
        // When parked in the cover area, the position is kept as a fraction of the cover height.
        // For example, scrollY −300 with a height of 1500 gives −0.2, and after a rebuild to a
        // height of 1800 it restores to −360.
        if (scrollInCover) {
            val h = getScrollCoverHeight()
            if (h > 0f) coverRatio = scrollY / h
        }
        // With the banner on, each page gets the content height minus the banner, and never less
        // than 1px.
        val bannerContentH = if (bannerActive && bannerInsetPx > 0) {
            (viewHeight - contentPadding.top - contentPadding.bottom - bannerInsetPx).coerceAtLeast(1)
        } else null

        pages = paginateInternal(chapterTitle, paragraphs, authorNoteParagraphs, contentHOverride = bannerContentH)
        // Records how many non-empty pages this chapter has, before the cover is added. Setters
        // that change layout clear these counts first.
        paginator.setChapterPageCount(currentChapterIndex, pages.count { it.lines.isNotEmpty() })
        // In paged modes the ad counter is set from this chapter's page offset so ad spacing
        // carries across chapters; scroll mode only preloads.
        if (adManager.isAdEnabled && pageMode != "scroll") {
            val offset = paginator.pagesBeforeChapter(currentChapterIndex)
            adManager.syncPageCount(offset)
            adManager.preloadAd()
        }
        if (adManager.isAdEnabled && pageMode == "scroll") {
            adManager.preloadAd()
        }

        // 第一章在分页模式下前置封面页
        val coverInjected = currentChapterIndex == 0 && pageMode != "scroll" && pages.isNotEmpty()
        // Chapter 0 in paged modes gets a cover page at index 0. Page indices looked up in pages
        // below already count it; only a numeric initial page is shifted by one.
        if (coverInjected) {
            pages = listOf(Page(emptyList(), isCover = true)) + pages
        }

        val nc = nextChapterRaw
        // Neighbour chapters are laid out again so their previews match the new font, size and
        // padding.
        nextChapterPages = if (nc != null) buildChapterPages(nc) else emptyList()
        val pc = prevChapterRaw
        prevChapterPages = if (pc != null) buildChapterPages(pc) else emptyList()

        if (pageMode == "scroll") {
            // Scroll content is rebuilt, then the position is restored in priority order: the
            // cover ratio, the anchor from a mode switch, the anchor taken before the rebuild, and
            // finally the one-shot initial paragraph and offset.
            scrollMode!!.layoutChapters()
            if (scrollLines.isNotEmpty()) {
                if (scrollInCover) {
                    // The coerceIn keeps the restored position between the very top of the cover
                    // area (−height) and the start of the text (0).
                    scrollY = (getScrollCoverHeight() * coverRatio).coerceIn(-getScrollCoverHeight(), 0f)
                } else if (modeSwitchAnchor != null) {
                    paginator.anchorToScroll(scrollLines, modeSwitchAnchor!!, getScrollMaxY())?.let { scrollY = it }
                } else if (scrollAnchor != null) {
                    paginator.anchorToScroll(scrollLines, scrollAnchor, getScrollMaxY())?.let { scrollY = it }
                } else {
                    val para = initialScrollParagraph
                    val off = initialScrollCharOffset
                    if (para != null && off != null) {
                        paginator.anchorToScroll(scrollLines, ScrollAnchor(0, para, off, 0f), getScrollMaxY())?.let { scrollY = it }
                        initialScrollParagraph = null
                        initialScrollCharOffset = null
                    }
                }
            }
            updateScrollBoundary()
        }

        val targetPage: Int
        // The landing page is chosen in priority order. Empty pages, landOnCover, or a cover that
        // was showing all land on page 0.
        if (pages.isEmpty() || landOnCover || (coverPageShowing && coverInjected)) {
            targetPage = 0
        } else if (initialScrollParagraph != null && pageMode != "scroll") {
            // An initial paragraph and offset from JS in paged modes wins next. The page found is
            // clamped to the valid range.
            val para = initialScrollParagraph!!
            val off = initialScrollCharOffset
            val found = if (off != null) paginator.pageOfOffset(pages, para, off) else paginator.pageOfParagraph(pages, para)
            Log.d("NativeReaderView", "[Banner/Restore] paged content-anchor: para=$initialScrollParagraph off=$initialScrollCharOffset found=$found coverInjected=$coverInjected pages=${pages.size} -> cur=${found.coerceIn(0, pages.size - 1)}")
            targetPage = found.coerceIn(0, pages.size - 1)
        } else if (initialPage == -1) {
            targetPage = pages.size - 1
        } else if (initialPage != null) {
            val p = initialPage!!
            // A numeric initial page counts text pages, so it moves one further when the cover was
            // added. For example, 3 becomes 4, clamped to the last page.
            targetPage = (if (coverInjected) p + 1 else p).coerceIn(0, pages.size - 1)
        } else if (modeSwitchAnchor != null && pageMode != "scroll") {
            // After a mode switch the page is chosen by paragraph alone, because the anchor taken
            // from paged mode carries offset 0.
            targetPage = paginator.pageOfParagraph(pages, modeSwitchAnchor!!.paragraphIndex)
        } else if (anchorPara != null) {
            // Default case: stay on the page holding the same first body line as before the
            // reflow, matching by character offset when it is known.
            targetPage = if (anchorOffset != null) paginator.pageOfOffset(pages, anchorPara, anchorOffset)
            else paginator.pageOfParagraph(pages, anchorPara)
        } else if (coverInjected) {
            // With no other target, chapter 0 opens on its first text page and skips the cover;
            // coerceIn covers a chapter that has only the cover.
            targetPage = 1.coerceIn(0, pages.size - 1)
        } else {
            targetPage = 0
        }
        currentPageIndex = targetPage

        // One-shot targets are cleared only when pages were built, so a layout attempted before
        // the content arrives keeps them for the next call.
        if (pages.isNotEmpty()) landOnCover = false
        if (pages.isNotEmpty()) {
            initialPage = null
            pendingChapterSwitch = false
            if (pageMode != "scroll") {
                initialScrollParagraph = null
                initialScrollCharOffset = null
            }
        }
        Log.d("NativeReaderView", "repaginate: pages=${pages.size}, current=$currentPageIndex, paras=${paragraphs.size}, nextPages=${nextChapterPages.size}, prevPages=${prevChapterPages.size}, landOnCover=$landOnCover, initialPage=$initialPage, coverInjected=$coverInjected, chapterIdx=$currentChapterIndex, pageMode=$pageMode")
        if (pages.isNotEmpty()) {
            // onReady reports the total page count, including the cover and ad pages.
            val map = Arguments.createMap()
            map.putInt("total", pages.size)
            emitEvent("onReady", map)
        }
        notifyPageState()
        invalidate()
    }

    // ===== 自动滚动 API =====
    /** 以指定速度（px/s）自动滚动 */
    fun flingScroll(speedPxPerSec: Float) { scrollMode?.startAutoScroll(speedPxPerSec) }

    /**
     * Both return 0 when there is no scroll handler.
     */
    fun getScrollCoverHeight(): Float = scrollMode?.getOverscrollHeight() ?: 0f

    fun stopAutoScroll() { scrollMode?.stopAutoScroll() }

    /**
     * Scroll-mode handle positions: the same as in pageHandleCenters, except each line's y is
     * moved by −scrollY into view coordinates.
     */
    fun scrollHandleCenters(): Pair<FloatArray?, FloatArray?> {
        val scrollLines = selectionController.linesOf(scrollLines)
        val firstLineByPara = scrollLines.groupBy { it.paragraphIndex }.mapValues { it.value.first() }
        val top = contentPadding.top.toFloat()
        val left = contentPadding.left.toFloat()
        val handleR = 5.5f * density
        return Pair(
            handleCenter(firstLineByPara, scrollLines, selectionStartEp, left, { top + it.yOffset - scrollY }, true, handleR),
            handleCenter(firstLineByPara, scrollLines, selectionEndEp, left, { top + it.yOffset - scrollY }, false, handleR)
        )
    }

    /**
     * Delegates to PageTurnController, which turns the start point and current x into the
     * horizontal drag offset.
     */
    fun computeDragOffset(startX: Float, startY: Float, currentX: Float): Float =
        pageTurn.applyDragResistance(startX, startY, currentX)

    /**
     * Events are dropped without error when the context is not a ReactContext. They are addressed
     * by this view's id, so JS matches them to this component.
     */
    fun emitEvent(eventName: String, params: WritableMap) {
        val reactContext = context as? ReactContext ?: return
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, eventName, params)
    }

    fun sendEvent(eventName: String, params: WritableMap) {
        emitEvent(eventName, params)
    }

    /**
     * Resolves a target index through PageLayout against the current pages. resolveTurnTarget uses
     * the same rule.
     */
    fun resolvePageIndex(targetIndex: Int): Int = paginator.clampPageIndex(pages, targetIndex)

    fun resolveTurnTarget(targetIndex: Int): Int = resolvePageIndex(targetIndex)

    /**
     * Stops animation, the pending long press and the other tasks posted on mainHandler, and auto
     * scroll, before the ad, cover and comment renderers release their resources, so no pending
     * frame draws with them and no event or ad load comes from the dropped view.
     */
    fun destroy() {
        Log.d("NativeReaderView", "[AdPage] destroy() called, releasing ad resources")
        cancelAnimation()
        mainHandler.removeCallbacksAndMessages(null)
        stopAutoScroll()
        adManager.destroy()
        coverRenderer.releaseBitmaps()
        commentRenderer.recycle()
    }

    // ===== 长按选词 =====
    fun selectWordAt(x: Float, y: Float) {
        // Sets both selection ends to the word under the point and makes the start handle the
        // active one. notifySelection then reports the new selection to JS.
        if (pages.isEmpty()) return
        val (line, offset) = lineAndOffsetAt(x, y) ?: return
        val (start, end) = findWordBounds(line.layout.text, offset)
        selAnchorStart = SelectionPoint(line.paragraphIndex, start)
        selAnchorEnd = SelectionPoint(line.paragraphIndex, end)
        isSelecting = true
        activeHandle = 0
        invalidate()
        notifySelection()
    }

    /**
     * Only highlights with a note marker consume the tap. They report the paragraph and start
     * offset through onNoteMarkerTap.
     */
    fun handleNoteMarkerTap(hl: HighlightRange): Boolean {
        if (!hl.hasNoteMarker) return false
        val map = Arguments.createMap()
        map.putInt("paragraphIndex", hl.paragraphIndex)
        map.putInt("startOffset", hl.startOffset)
        emitEvent("onNoteMarkerTap", map)
        return true
    }

    // ===== 绘制 =====
    fun drawAdjacentPagePreview(canvas: Canvas) {
        // A negative dragOffset shows the next page sliding in from the right and a positive one
        // shows the previous page from the left. For example, with w=1080 and a drag of −300 the
        // next page is drawn from x=780.
        val w = viewWidth.toFloat()
        var action: (() -> Unit)? = null
        val offsetX: Float
        if (dragOffset < 0f) {
            offsetX = dragOffset + w
            // The page shown comes from the current chapter if one exists there, otherwise from
            // the first page laid out for the next chapter, otherwise a loading page when
            // hasNextChapter says one is coming.
            val nextInChapter = currentPageIndex + 1
            if (nextInChapter >= 0 && nextInChapter < pages.size) {
                action = { drawPage(canvas, pages[nextInChapter]) }
            } else if (nextChapterPages.isNotEmpty()) {
                action = { pageRenderer.drawPageText(canvas, nextChapterPages.first(), contentPadding.left.toFloat(), contentPadding.top.toFloat()) }
            } else if (hasNextChapter) {
                action = { drawLoadingPage(canvas) }
            }
        } else {
            // A zero offset draws nothing. The !(> 0) form also returns when dragOffset is NaN.
            if (!(dragOffset > 0f)) return
            offsetX = -w + dragOffset
            // The previous index goes through resolvePageIndex; index 0 gives −1 and falls through
            // to the previous chapter's last page.
            val prevInChapter = if (currentPageIndex > 0) resolvePageIndex(currentPageIndex - 1) else -1
            if (prevInChapter >= 0 && prevInChapter < pages.size) {
                action = { drawPage(canvas, pages[prevInChapter], false) }
            } else if (prevChapterPages.isNotEmpty()) {
                action = { pageRenderer.drawPageText(canvas, prevChapterPages.last(), contentPadding.left.toFloat(), contentPadding.top.toFloat()) }
            } else if (hasPrevChapter) {
                action = { drawLoadingPage(canvas) }
            }
        }
        // When there is no neighbour at all, nothing is drawn, and the current page simply moves
        // over an empty background.
        if (action == null) return
        // The neighbour is clipped to its own slot and painted on a full background first, so the
        // current page's pixels do not show through.
        canvas.save()
        canvas.clipRect(offsetX, 0f, offsetX + w, viewHeight.toFloat())
        canvas.translate(offsetX, 0f)
        bgPaint.color = palette.bgColor
        canvas.drawRect(0f, 0f, w, viewHeight.toFloat(), bgPaint)
        action()
        canvas.restore()
    }

    // 页边渐变阴影（8 级递减透明度）
    fun drawEdgeShadow(canvas: Canvas, x: Float, y: Float, leftEdge: Boolean) {
        // Eight strips across 24dp, each 3dp wide, with alpha falling linearly. With base alpha 51
        // the strips get 51, 44, 38, 31, 25, 19, 12 and 6.
        val shadowWidth = density * 24f
        val alpha = shadowPaint.alpha
        for (i in 0 until 8) {
            val fi = i.toFloat()
            val steps = 8f
            shadowPaint.alpha = (alpha * (1f - fi / steps)).toInt()
            val step = shadowWidth / steps
            // For a left edge the strips go rightwards from x; otherwise they go leftwards from x,
            // with the strongest strip always next to x.
            val left = if (leftEdge) fi * step + x else x - (i + 1) * step
            canvas.drawRect(left, y, left + step, viewHeight.toFloat(), shadowPaint)
        }
        // The original alpha is restored because shadowPaint is shared between calls.
        shadowPaint.alpha = alpha
    }

    /**
     * Same choice of neighbour as drawAdjacentPagePreview, used by the cover-style turn. The clip
     * is kept inside the view, and a shadow is drawn on the edge facing the page.
     */
    fun drawCoverNeighbor(canvas: Canvas) {
        val w = viewWidth.toFloat()
        val h = viewHeight.toFloat()
        var action: (() -> Unit)? = null
        val offsetX: Float
        if (dragOffset < 0f) {
            offsetX = dragOffset + w
            val nextInChapter = currentPageIndex + 1
            if (nextInChapter >= 0 && nextInChapter < pages.size) {
                action = { drawPage(canvas, pages[nextInChapter]) }
            } else if (nextChapterPages.isNotEmpty()) {
                action = { pageRenderer.drawPageText(canvas, nextChapterPages.first(), contentPadding.left.toFloat(), contentPadding.top.toFloat()) }
            } else if (hasNextChapter) {
                action = { drawLoadingPage(canvas) }
            }
        } else {
            if (!(dragOffset > 0f)) return
            offsetX = -w + dragOffset
            val prevInChapter = if (currentPageIndex > 0) resolvePageIndex(currentPageIndex - 1) else -1
            if (prevInChapter >= 0 && prevInChapter < pages.size) {
                action = { drawPage(canvas, pages[prevInChapter], false) }
            } else if (prevChapterPages.isNotEmpty()) {
                action = { pageRenderer.drawPageText(canvas, prevChapterPages.last(), contentPadding.left.toFloat(), contentPadding.top.toFloat()) }
            } else if (hasPrevChapter) {
                action = { drawLoadingPage(canvas) }
            }
        }
        if (action == null) return
        canvas.save()
        canvas.clipRect(offsetX.coerceAtLeast(0f), 0f, (offsetX + w).coerceAtMost(w), h)
        canvas.translate(offsetX, 0f)
        bgPaint.color = palette.bgColor
        canvas.drawRect(0f, 0f, w, h, bgPaint)
        action()
        // The shadow is drawn in translated coordinates: on the left edge of an incoming next
        // page, and on the right edge (x=w) of a previous page.
        if (dragOffset < 0f) {
            drawEdgeShadow(canvas, 0f, 0f, true)
        } else {
            drawEdgeShadow(canvas, w, 0f, false)
        }
        canvas.restore()
    }

    /**
     * The snapshot fills coverHitRects while the cover is drawn, so handleTap checks the regions
     * drawn on the last frame.
     */
    fun drawCoverPage(canvas: Canvas) {
        coverRenderer.drawBookDetail(
            canvas, coverController.buildCoverPage(coverHitRects), viewWidth, viewHeight, contentPadding, density,
            systemBottomInset, palette.bgColor, palette.textColor, titlePaint, textPaint, fontSizePx, pageMode
        )
    }

    fun drawLoadingPage(canvas: Canvas) {
        pageRenderer.drawLoadingText(canvas, "加载中…", 15f)
    }

    /**
     * Cover pages draw the book detail view whatever the rest of the page holds. Text pages get
     * comment bubbles over the lines.
     */
    fun drawPage(canvas: Canvas, page: Page, asPlaceholder: Boolean = false) {
        if (page.isCover) {
            drawCoverPage(canvas)
            return
        }
        if (page.isAd) {
            // An ad page draws nothing as a placeholder or once the native ad view is ready, since
            // that view covers it. Otherwise it shows a loading message.
            if (asPlaceholder) return
            if (adManager.isContainerShown()) return
            pageRenderer.drawLoadingText(canvas, "广告加载中…", 15f)
        } else {
            pageRenderer.drawPageBody(canvas, page, contentPadding.left.toFloat(), contentPadding.top.toFloat())
            commentRenderer.drawPageComments(canvas, page, contentPadding.left.toFloat(), contentPadding.top.toFloat())
        }
    }

    fun drawScrollCover(canvas: Canvas) {
        val coverHeight = getScrollCoverHeight()
        canvas.save()
        // Places the cover above the text. At scrollY = −coverHeight it sits at the origin, and
        // as scrollY rises to 0 it moves up out of view.
        canvas.translate(0f, -coverHeight - scrollY)
        drawCoverPage(canvas)
        canvas.restore()
    }

    // =========================================================================
    // 行内坐标服务
    // =========================================================================
    fun findWordBounds(text: CharSequence, offset: Int): Pair<Int, Int> {
        // Returns [start, end) around offset. Empty text gives (0, 0), and offsets past the end
        // are clamped to the last character.
        val len = text.length
        if (len == 0) return Pair(0, 0)
        val last = len - 1
        var end = offset.coerceIn(0, last)
        var start = end
        // Start walks left while the previous character is part of a word, and end walks right.
        // For example, in ab with offset 0 end stops at the last index 1 and then steps past it to
        // 2, so the range is (0, 2); in 你好，世界 it stops at the comma, giving (0, 2).
        while (start > 0 && !isWordSeparator(text[start - 1])) start--
        while (end < last && !isWordSeparator(text[end])) end++
        if (end < len && !isWordSeparator(text[end])) end++
        return Pair(start, end.coerceAtMost(len))
    }

    /**
     * Maps a point in view coordinates to a line on the current page and a character offset in
     * that line's paragraph.
     */
    fun lineAndOffsetAt(x: Float, y: Float): Pair<PageLine, Int>? {
        val contentY = y - contentPadding.top
        val contentX = x - contentPadding.left
        // Points above the top padding hit nothing. Points left or right of the text still map to
        // a line, because getOffsetForHorizontal clamps to the line's ends.
        if (contentY < 0) return null
        val line = currentPageLines().firstOrNull {
            val top = it.yOffset
            val bot = top + (it.layout.getLineBottom(it.lineIndex) - it.layout.getLineTop(it.lineIndex))
            // A line's height is taken from its layout's top and bottom, so the extra line spacing
            // counts as part of the line for hit testing.
            contentY >= top && contentY < bot
        } ?: return null
        val off = line.layout.getOffsetForHorizontal(line.lineIndex, contentX)
        return Pair(line, off)
    }

    // 按段落顺序遍历选区内的每个段落：(段落, 起始偏移, 结束偏移, 段落布局, 该段落在 allLines 中的行)
    fun forEachSelectedLine(
        allLines: List<PageLine>,
        action: (Int, Int, Int, StaticLayout, List<PageLine>) -> Unit
    ) {
        // Paragraphs are ranked by selectionController's order, not by index. Each paragraph
        // ranked between the start and end points is handed to action with its clamped range and
        // its lines in allLines.
        if (!isSelectionActive()) return
        val startEp = selectionStartEp
        val endEp = selectionEndEp
        // The first line seen for each paragraph decides which StaticLayout the paragraph uses,
        // and only lines built from that exact layout are passed on.
        val firstLineByPara = allLines.groupBy { it.paragraphIndex }.mapValues { it.value.first() }
        val startOrder = selectionController.toSortKey(startEp.paragraphIndex)
        val endOrder = selectionController.toSortKey(endEp.paragraphIndex)
        for (para in selectionController.allIndices()) {
            val order = selectionController.toSortKey(para)
            if (order < startOrder || order > endOrder) continue
            val first = firstLineByPara[para] ?: continue
            val layout = first.layout
            val lineCount = layout.lineCount
            // Inner paragraphs are selected from 0 to the end of their text, the first paragraph
            // from the start point, and the last up to the end point.
            val from = if (para == startEp.paragraphIndex) startEp.charOffset else 0
            val to = if (para == endEp.paragraphIndex) endEp.charOffset else layout.text.length
            if (to <= from) continue
            val selStart = from.coerceIn(0, layout.text.length)
            val selEnd = to.coerceIn(0, layout.text.length)
            // Lines whose index falls outside the layout's line count are filtered out, so callers
            // can query the layout with each lineIndex they receive.
            val lines = allLines.filter {
                it.paragraphIndex == para && it.layout === layout && it.lineIndex >= 0 && it.lineIndex < lineCount
            }
            action(para, selStart, selEnd, layout, lines)
        }
    }

    // ===== 点击分发 =====
    fun handleTap(x: Float, y: Float): Boolean {
        // Taps are checked in order: cover regions, then a note marker under the text, a comment
        // bubble, the chapter discussion entry, and last the author-note box. The first match
        // emits its event and stops the rest.
        val page = pages.getOrNull(currentPageIndex)
        if (page != null && page.isCover) {
            for (hit in coverHitRects) {
                if (hit.rect.contains(x, y)) {
                    val map = Arguments.createMap()
                    map.putString("type", hit.type)
                    // A rating is only sent for positive values, so regions with rating 0 produce
                    // events without the key.
                    if (hit.rating > 0) map.putInt("rating", hit.rating)
                    emitEvent("onCoverTap", map)
                    return true
                }
            }
        }
        val hl = highlightAt(lineAndOffsetAt(x, y))
        if (hl != null && handleNoteMarkerTap(hl)) return true
        // A negative result means no bubble was hit; otherwise it is the paragraph whose bubble
        // was tapped.
        val para = commentRenderer.findCommentAt(x, y)
        if (para >= 0) {
            val map = Arguments.createMap()
            map.putInt("paragraphIndex", para)
            map.putBoolean("isChapterDiscussion", false)
            emitEvent("onCommentTap", map)
            return true
        }
        // Chapter-level discussion is reported as paragraph −1 with isChapterDiscussion set, so JS
        // can tell it from a paragraph comment.
        val discussionRect = commentRenderer.getPageDiscussionRect()
        if (discussionRect != null && discussionRect.contains(x, y)) {
            val map = Arguments.createMap()
            map.putInt("paragraphIndex", -1)
            map.putBoolean("isChapterDiscussion", true)
            emitEvent("onCommentTap", map)
            return true
        }
        val authorNoteRect = commentRenderer.getPageAuthorNoteRect()
        if (authorNoteRect != null && authorNoteRect.contains(x, y)) {
            emitEvent("onAuthorNoteTap", Arguments.createMap())
            return true
        }
        return false
    }

    fun horizontalAt(layout: StaticLayout, lineIndex: Int, offset: Int, offsetX: Float): Float =
        paginator.horizontalOffset(layout, lineIndex, offset, offsetX)

    override fun hasAuthorAt(paraIdx: Int): Boolean = authorCommentFlags.getOrNull(paraIdx) ?: false

    // 命中选区手柄：0=无，1=起点，2=终点
    fun hitTestHandle(x: Float, y: Float): Int {
        // Returns 0 for no handle, 1 for the start and 2 for the end. The start is tested first,
        // so it wins where the two touch areas overlap.
        if (!isSelectionActive()) return 0
        val page = pages.getOrNull(currentPageIndex) ?: return 0
        // The touch area is an 18dp square around each handle centre, much larger than the drawn
        // radius of 5.5dp, so handles are easy to grab.
        val touchR = density * 18f
        val handleR = density * 5.5f
        val startEp = selectionStartEp
        val endEp = selectionEndEp
        val firstLineByPara = page.lines.groupBy { it.paragraphIndex }.mapValues { it.value.first() }
        val left = contentPadding.left.toFloat()
        val top = contentPadding.top.toFloat()
        val startFirst = firstLineByPara[startEp.paragraphIndex]
        if (startFirst != null) {
            val layout = startFirst.layout
            val off = startEp.charOffset.coerceIn(0, layout.text.length)
            val lineForOffset = layout.getLineForOffset(off)
            val line = page.lines.firstOrNull { it.paragraphIndex == startEp.paragraphIndex && it.lineIndex == lineForOffset }
            if (line != null) {
                val hx = layout.getPrimaryHorizontal(off) + left
                val fm = layout.paint.fontMetrics
                val baseline = layout.getLineBaseline(line.lineIndex) - layout.getLineTop(line.lineIndex)
                // Uses the same centre as handleCenter with isStart set: above the ascent by one
                // handle radius.
                val hy = line.yOffset + top + baseline - (-fm.ascent) - handleR
                if (abs(x - hx) < touchR && abs(y - hy) < touchR) return 1
            }
        }
        // Without the end paragraph on this page the end handle cannot be hit, so the method
        // returns 0 at once.
        val endFirst = firstLineByPara[endEp.paragraphIndex] ?: return 0
        val layout = endFirst.layout
        val off = endEp.charOffset.coerceIn(0, layout.text.length)
        val lineForOffset = layout.getLineForOffset(off)
        val line = page.lines.firstOrNull { it.paragraphIndex == endEp.paragraphIndex && it.lineIndex == lineForOffset }
        if (line != null) {
            val hx = left + layout.getPrimaryHorizontal(off)
            val fm = layout.paint.fontMetrics
            val baseline = layout.getLineBaseline(line.lineIndex) - layout.getLineTop(line.lineIndex)
            // The end handle centre is below the descent by one radius, mirroring the start
            // handle.
            val hy = top + line.yOffset + baseline + fm.descent + handleR
            if (abs(x - hx) < touchR && abs(y - hy) < touchR) return 2
        }
        return 0
    }

    /**
     * Returns the first note-marker highlight covering the offset in the tapped paragraph. The end
     * offset is exclusive. Plain highlights are ignored.
     */
    fun highlightAt(lineAndOffset: Pair<PageLine, Int>?): HighlightRange? {
        if (lineAndOffset == null) return null
        val (line, offset) = lineAndOffset
        return highlights.firstOrNull {
            it.hasNoteMarker && it.paragraphIndex == line.paragraphIndex && offset >= it.startOffset && offset < it.endOffset
        }
    }

    fun isCoverMode(): Boolean = pageMode == "cover"

    /**
     * The curl animation is advanced from here each frame, redrawing while it runs.
     */
    override fun computeScroll() {
        super.computeScroll()
        if (curlMode?.advanceSimAnim() == true) invalidate()
    }

    fun isAnimating(): Boolean = pageTurn.isAnimating

    /**
     * False when the page index is out of range, for example before any pages exist.
     */
    fun isCoverPageShowing(): Boolean {
        val p = pages.getOrNull(currentPageIndex) ?: return false
        return p.isCover
    }

    /**
     * Delegates to the scroll handler's isOverscrollingTop. It is false when no scroll handler
     * exists.
     */
    fun isScrollInCover(): Boolean = scrollMode?.isOverscrollingTop() ?: false

    fun isSelectionActive(): Boolean = selectionController.isSelecting

    fun getScrollMaxY(): Float = scrollMode?.getMaxScrollY() ?: 0f

    // 拖动选区手柄
    fun moveActiveHandle(x: Float, y: Float) {
        // The point is clamped into the paragraph and given to whichever handle is active; an
        // activeHandle of 0 changes neither anchor.
        val (line, offset) = lineAndOffsetAt(x, y) ?: return
        val point = SelectionPoint(line.paragraphIndex, offset.coerceIn(0, line.layout.text.length))
        when (activeHandle) {
            1 -> selAnchorStart = point
            2 -> selAnchorEnd = point
        }
        // 起点越过终点时交换，并切换正在拖动的手柄
        if (selectionController.compare(selAnchorStart, selAnchorEnd) > 0) {
            // When the start passes the end, the anchors swap and the active handle flips. For
            // example, dragging the start past the end turns it into the end handle, so the finger
            // keeps moving the same edge.
            val tmp = selAnchorStart
            selAnchorStart = selAnchorEnd
            selAnchorEnd = tmp
            activeHandle = if (activeHandle != 1) 1 else 2
        }
        invalidate()
    }

    /**
     * Picks whichever handle centre on the current page is nearer to the point.
     */
    fun pageHandleAt(x: Float, y: Float): Int {
        val (start, end) = pageHandleCenters()
        return nearestHandle(start, end, x, y)
    }

    fun settlePageTurn() { pageTurn.animateBackToZero() }

    // =========================================================================
    // notifyPageState：RN 同步
    // =========================================================================
    fun notifyPageState() {
        // Nothing is reported before pages exist. On an ad page the ad view is shown and placed;
        // otherwise it is hidden, and an ad page already passed is detached after 350ms.
        if (pages.isEmpty()) return
        val onAdPage = adManager.isCurrentPageFlagged()
        if (onAdPage) {
            adManager.showAdForCurrentPage()
            adManager.lastAdPage = currentPageIndex
            if (pageMode == "curl") {
                // Curl mode refreshes the ad view 100ms after the page change.
                mainHandler.postDelayed({ adManager.syncAdVisibility() }, 100L)
            }
        } else {
            adManager.hideAdContainer()
            val lastAd = adManager.lastAdPage
            if (lastAd >= 0 && currentPageIndex > lastAd) {
                // The delay leaves time for the turn away from the ad to finish drawing before the
                // view is detached.
                mainHandler.postDelayed({ adManager.consumeAdForRotation(); invalidate() }, 350L)
            }
            // 动态广告插入：在当前页之后插入广告页
            if (pageMode != "scroll" && !pages[currentPageIndex.coerceIn(0, pages.size - 1)].isCover && adManager.shouldInsertAdPage(pages, currentPageIndex)) {
                // The ad page goes straight after the current page. Positions of earlier pages do
                // not change, so currentPageIndex is still valid.
                val insertIdx = currentPageIndex + 1
                pages = pages.toMutableList().apply { add(insertIdx, Page(emptyList(), isAd = true)) }
                Log.d("NativeReaderView", "[DynamicAd] Injected ad page at index $insertIdx, pagesSinceAd reset")
            }
        }

        // 距下一个广告页 1~3 页时预加载
        if (!onAdPage && adManager.isAdEnabled && pageMode != "scroll") {
            // Preloads when the next ad is one to three text pages away. For example, with a
            // threshold of 5 after 3 text pages the gap is 2, so it loads.
            val gap = adManager.currentAdInterval - adManager.pagesSinceAd
            if (gap in 1..3) adManager.preloadAd()
        }

        // isCover in the event means the reader is at the cover: the overscroll state in scroll
        // mode, or the injected cover page in paged modes.
        val atCover = if (pageMode == "scroll") isScrollInCover()
        else pages.getOrNull(currentPageIndex)?.isCover == true

        val event = Arguments.createMap().apply {
            // Current is 1-based and total counts every page; textTotal leaves out ad and cover
            // pages for display.
            putInt("current", currentPageIndex + 1)
            putInt("total", pages.size)
            // 统计正文页（排除广告页和封面页）
            putInt("textTotal", pages.count { !it.isAd && !it.isCover })
            putBoolean("isAd", adManager.isCurrentPageFlagged())
            putBoolean("isCover", atCover)
            putInt("bannerFromPage", bannerFromPage)
            // The reading position is sent as paragraph and character offset, read from the scroll
            // position in scroll mode.
            if (pageMode == "scroll" && !atCover && scrollLines.isNotEmpty()) {
                val pos = paginator.positionAt(scrollLines, scrollMode!!.getScrollY())
                if (pos != null) {
                    putInt("paragraphIndex", pos.paragraphIndex)
                    putInt("charOffset", pos.charOffset)
                }
            } else if (pageMode != "scroll" && !atCover && !adManager.isCurrentPageFlagged()) {
                // 分页模式：当前页第一个正文行
                val firstLine = pages.getOrNull(currentPageIndex)?.lines?.firstOrNull { !it.isTitle && it.paragraphIndex >= 0 }
                if (firstLine != null) {
                    putInt("paragraphIndex", firstLine.paragraphIndex)
                    putInt("charOffset", firstLine.layout.getLineStart(firstLine.lineIndex))
                }
            }
        }
        emitEvent("onPageChanged", event)

        // The signature is sent as its own event after onPageChanged, and it is empty on cover and
        // ad pages.
        val sig = pageSignature()
        val sigEvent = Arguments.createMap().apply { putString("signature", sig) }
        emitEvent("onPageSignature", sigEvent)
    }

    // ===== 翻页动画 =====
    fun startPageDrag(fromOffset: Float) {
        // These three only forward to PageTurnController, which owns the drag and turn animation.
        pageTurn.animateChapterTurnForward(fromOffset)
    }

    fun releasePageDrag(fromOffset: Float) {
        pageTurn.animateChapterTurnBackward(fromOffset)
    }

    fun startPageTurnTo(targetIndex: Int, fromOffset: Float) {
        pageTurn.animatePageTurn(targetIndex, fromOffset)
    }

    // ===== 滚动边界 =====
    fun updateScrollBoundary() {
        // The page state is sent again only when the at-end state flips, which also updates the
        // scroll handler's suppressNav flag.
        if (pageMode != "scroll") return
        val sm = scrollMode ?: return
        val atEnd = sm.isOverscrollingTop()
        if (atEnd != sm.isSuppressNav()) { sm.setSuppressNav(atEnd); notifyPageState() }
    }

    // ===== 滚动模式发射 =====
    fun emitScrollProgress() {
        // Progress is only sent in scroll mode, past the cover area, and when the scroll position
        // maps to a paragraph.
        if (pageMode != "scroll") return
        val sm = scrollMode ?: return
        if (scrollLines.isNotEmpty() && !isScrollInCover()) {
            val anchor = paginator.positionAt(scrollLines, sm.getScrollY()) ?: return
            val map = Arguments.createMap()
            map.putInt("paragraphIndex", anchor.paragraphIndex)
            map.putInt("charOffset", anchor.charOffset)
            emitEvent("onScrollProgress", map)
        }
    }

    /**
     * Drawing goes by mode. Scroll and curl each create their handler if needed, and curl syncs
     * the native ad view before drawing over it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (pageMode == "scroll") {
            ensureScrollMode().draw(canvas)
            return
        }
        if (pageMode == "curl") {
            adManager.syncAdVisibility()
            ensureCurlMode().draw(canvas)
            return
        }
        ensureFlipMode().draw(canvas)
    }

    /**
     * Never intercepts, so touches on child views such as the ad reach those views, which pass
     * them back through the ad callbacks.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false

    /**
     * Repaginates only when the size actually changed to a positive value, so repeated layout
     * passes at the same size keep the current page.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val changed = w != viewWidth || h != viewHeight
        viewWidth = w
        viewHeight = h
        if (changed && w > 0 && h > 0) repaginate()
    }

    // ===== Touch Event Handling =====
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Scroll mode needs scrollMode to exist already; setPageMode creates it before pageMode
        // becomes scroll.
        if (pageMode == "scroll") return scrollMode!!.onTouchEvent(ev)
        if (pageMode == "curl") return ensureCurlMode().onTouchEvent(ev)
        return ensureFlipMode().onTouchEvent(ev)
    }

    // =========================================================================
    // 排版工具
    // =========================================================================
    fun buildStaticLayout(text: String, textPaint: TextPaint, width: Int): StaticLayout =
        paginator.buildLayout(text, textPaint, width, lineHeightFactor)

    // ===========================================================================
    // 选中文字结构化数据
    // ===========================================================================
    fun notifySelection(action: String = "select") {
        // Builds the selected text and one segment per paragraph from the current page, then emits
        // onTextSelection.
        if (!isSelectionActive()) return
        val page = pages.getOrNull(currentPageIndex) ?: return
        val startEp = selectionStartEp
        val endEp = selectionEndEp

        val text = StringBuilder()
        val segments = Arguments.createArray()
        forEachSelectedLine(page.lines) { para, start, end, lay, _ ->
            val s = lay.text.subSequence(start, end).toString()
            text.append(s)
            segments.pushMap(Arguments.createMap().apply {
                putInt("paragraphIndex", para)
                putString("text", s)
                putInt("startOffset", start)
                putInt("endOffset", end)
            })
        }

        // 选区在屏幕上的范围（dp）
        var frame: RectF? = null
        // A frame is sent only for the select action. It is converted to dp by dividing by
        // density; for example, 300px at a density of 3 becomes 100.
        if (action == "select") {
            val rect = computeSelectionFrame(page)
            if (rect != null) frame = RectF(rect.left / density, rect.top / density, rect.right / density, rect.bottom / density)
        }

        val event = Arguments.createMap().apply {
            putString("action", action)
            putString("text", text.toString())
            putInt("paragraphIndex", startEp.paragraphIndex)
            putInt("startOffset", startEp.charOffset)
            // The end offset is only meaningful inside one paragraph. A selection across
            // paragraphs sends −1, and JS must read the segments instead.
            putInt("endOffset", if (startEp.paragraphIndex == endEp.paragraphIndex) endEp.charOffset else -1)
            putArray("segments", segments)
            if (frame != null) {
                val map = Arguments.createMap()
                map.putDouble("x", frame.left.toDouble())
                map.putDouble("y", frame.top.toDouble())
                map.putDouble("width", (frame.right - frame.left).toDouble())
                map.putDouble("height", (frame.bottom - frame.top).toDouble())
                putMap("frame", map)
            } else {
                putNull("frame")
            }
        }
        emitEvent("onTextSelection", event)
    }

    /**
     * Routes through View.post, so the invalidate runs on the UI thread even when called from
     * elsewhere. Curl's cached page bitmaps are cleared first, so they show the late change too.
     */
    override fun postInvalidate() {
        post { curlMode?.clearBitmapCache(); invalidate() }
    }

    // =========================================================================
    // 长按选择
    // =========================================================================
    fun clearLongPress() {
        // Removes any pending long-press runnable from the main handler and drops the reference.
        longPressCheck?.let { mainHandler.removeCallbacks(it) }
        longPressCheck = null
    }

    fun cancelAnimation() { pageTurn.cancelPendingAnimation() }

    /**
     * Ends a running page turn at once: the page it was turning to becomes current and is
     * reported, as the turn's own end would do.
     */
    fun finishAnimation() {
        val target = animTargetIndex
        cancelAnimation()
        if (target != null && target in pages.indices) { currentPageIndex = target; dragOffset = 0f; notifyPageState(); invalidate() }
    }

    /**
     * Only redraws when a selection was actually active, so frequent calls from page turns are
     * cheap.
     */
    fun resetSelection() {
        if (isSelectionActive()) {
            selectionController.reset()
            invalidate()
        }
    }

    fun setAdEnabled(enabled: Boolean) { adManager.setAdEnabled(enabled) }
    fun setAdInterval(interval: Int) { adManager.setAdInterval(interval) }
    fun setAdPageOffset(offset: Int) { adManager.setAdOffset(offset) }

    fun setAuthorCommentFlags(flags: ReadableArray?) {
        // A null array clears the flags. Curl bitmaps are dropped because they would still show
        // the old author marks.
        authorCommentFlags = if (flags != null) BooleanArray(flags.size()) { i -> flags.getBoolean(i) } else BooleanArray(0)
        curlMode?.clearBitmapCache()
        invalidate()
    }

    /**
     * Padding changes alter every page's height, so saved page counts are dropped before the full
     * repaginate. An unchanged value returns early.
     */
    fun setBottomInsetDp(dp: Int) {
        if (dp == bottomInsetDp) return
        bottomInsetDp = dp
        updateContentPadding()
        paginator.clearPageCounts()
        repaginate()
    }

    // ===== 设置章节 =====
    fun setChapter(data: ReadableMap?) {
        // A null chapter empties the pages and paragraphs and redraws, so the same chapter sent
        // again is laid out anew; none of the other chapter state changes.
        if (data == null) { pages = emptyList(); paragraphs = emptyList(); invalidate(); return }

        // A missing or null chapterIndex is treated as 0, the chapter that receives the cover
        // page.
        val chapterIndex = if (data.hasKey("chapterIndex") && !data.isNull("chapterIndex")) data.getInt("chapterIndex") else 0

        val pArr = data.getArray("paragraphs")
        val newParas = mutableListOf<String>()
        pArr?.let { for (i in 0 until it.size()) { it.getMap(i)?.getString("text")?.let { t -> newParas.add(t) } } }
        // 解析作者有话说段落
        val authorNoteMap = data.getMap("authorNote")
        val newAuthorNote = mutableListOf<String>()
        authorNoteMap?.let { m -> m.getArray("paragraphs")?.let { arr -> for (i in 0 until arr.size()) { arr.getString(i)?.let { s -> newAuthorNote.add(s) } } } }

        // ===== 滚动追加：下一章数据到达后接到当前内容末尾 =====
        if (pageMode == "scroll" && scrollMode?.isChapterAdvancePending() == true) {
            // In scroll mode, while a next chapter is expected, only the payload for exactly
            // currentChapterIndex + 1 is taken. It becomes the current chapter, and the chapter
            // after it is appended below the content if its raw data came with it.
            val curIdx = currentChapterIndex
            if (chapterIndex == curIdx + 1) {
                val sm = scrollMode!!
                sm.setChapterAdvancePending(false)
                currentChapterIndex = chapterIndex
                paragraphs = newParas
                chapterTitle = data.getString("title") ?: chapterTitle
                nextChapterRaw = parseRawChapter(data.getMap("nextChapter"))
                prevChapterRaw = parseRawChapter(data.getMap("prevChapter"))
                authorNoteParagraphs = newAuthorNote
                selectionController.paraCount = paragraphs.size
                selectionController.footerCount = authorNoteParagraphs.size
                Log.d("NativeReaderView", "[scroll-advance] setChapter advance: newIdx=$chapterIndex scrollY=${sm.getScrollY()} nextRaw=${nextChapterRaw != null}")
                val nxt = nextChapterRaw
                if (nxt != null) sm.appendChapter(nxt)
                else Log.w("NativeReaderView", "[scroll-advance] nextChapterRaw NULL — 下下章未缓存，appendChapter 跳过，将依赖边界兜底整章加载")
                updateScrollBoundary()
                invalidate()
            } else {
                // Any other index is ignored as stale while waiting, and scroll content is left as
                // it is.
                Log.d("NativeReaderView", "[scroll-advance] setChapter skip stale payload newIdx=$chapterIndex curIdx=$curIdx (waiting real chapter)")
            }
            return
        }
        // ===== 滚动回退：上一章数据到达后接到当前内容前面 =====
        if (pageMode == "scroll" && scrollMode?.isRetreatPending() == true) {
            // Mirror of the advance case for going back: only currentChapterIndex − 1 is taken,
            // and the chapter before it is prepended if present.
            val curIdx = currentChapterIndex
            if (chapterIndex == curIdx - 1) {
                val sm = scrollMode!!
                sm.setRetreatPending(false)
                currentChapterIndex = chapterIndex
                paragraphs = newParas
                chapterTitle = data.getString("title") ?: chapterTitle
                nextChapterRaw = parseRawChapter(data.getMap("nextChapter"))
                prevChapterRaw = parseRawChapter(data.getMap("prevChapter"))
                authorNoteParagraphs = newAuthorNote
                selectionController.paraCount = paragraphs.size
                selectionController.footerCount = authorNoteParagraphs.size
                Log.d("NativeReaderView", "[scroll-retreat] setChapter retreat: newIdx=$chapterIndex scrollY=${sm.getScrollY()} prevRaw=${prevChapterRaw != null}")
                val prv = prevChapterRaw
                if (prv != null) sm.prependChapter(prv)
                else Log.w("NativeReaderView", "[scroll-retreat] prevChapterRaw NULL — 更上一章未缓存，prependChapter 跳过，将依赖边界兜底整章加载")
                updateScrollBoundary()
                invalidate()
            } else {
                Log.d("NativeReaderView", "[scroll-retreat] setChapter skip stale payload newIdx=$chapterIndex curIdx=$curIdx (waiting real chapter)")
            }
            return
        }
        chapterTitle = data.getString("title") ?: ""
        nextChapterRaw = parseRawChapter(data.getMap("nextChapter"))
        prevChapterRaw = parseRawChapter(data.getMap("prevChapter"))

        // landOnCover is true only when the key is present, not null and true.
        landOnCover = data.hasKey("landOnCover") && !data.isNull("landOnCover") && data.getBoolean("landOnCover")
        if (landOnCover) scrollPendingCoverLand = true
        // 同章同内容：只刷新相邻章预分页，不整章重排
        if (chapterIndex == currentChapterIndex && newParas == paragraphs) {
            // When the same chapter arrives with identical paragraphs, only the neighbour layouts
            // are rebuilt and the pages are left alone, so the reader's page is kept.
            val nc = nextChapterRaw
            nextChapterPages = if (nc != null) buildChapterPages(nc) else emptyList()
            val pc = prevChapterRaw
            prevChapterPages = if (pc != null) buildChapterPages(pc) else emptyList()
            val sm = scrollMode
            // In scroll mode, neighbours not yet placed in the scroll content (top or bottom at or
            // below 0) are attached now. A previous chapter is only prepended when a chapter 0
            // exists before it.
            if (pageMode == "scroll" && viewWidth > 0 && viewHeight > 0 && sm != null) {
                if (sm.getNextChapterTop() <= 0f) { val nr = nextChapterRaw; if (nr != null) sm.appendChapter(nr) }
                if (sm.getPrevBottom() <= 0f) { val pr = prevChapterRaw; if (pr != null && currentChapterIndex > 0) sm.prependChapter(pr) }
                updateScrollBoundary()
            } else if (landOnCover) { currentPageIndex = 0; landOnCover = false; notifyPageState() }
            else if (isCoverPageShowing() && data.hasKey("initialPage")) { currentPageIndex = 1; notifyPageState() }
            invalidate()
            return
        }
        // A new chapter: store its content and mark a chapter switch, so repaginate skips the
        // anchor from the old pages.
        currentChapterIndex = chapterIndex
        paragraphs = newParas
        authorNoteParagraphs = newAuthorNote
        pendingChapterSwitch = true
        // initialPage accepts a number or the string last, which becomes −1. Any other string or
        // type gives null.
        initialPage = if (data.hasKey("initialPage") && !data.isNull("initialPage")) {
            when (data.getType("initialPage")) {
                ReadableType.String -> if (data.getString("initialPage") == "last") -1 else null
                ReadableType.Number -> data.getInt("initialPage")
                else -> null
            }
        } else null
        // A new chapter without landOnCover cancels any cover landing still pending in scroll
        // mode.
        if (!landOnCover) scrollPendingCoverLand = false
        // 滚动模式初始锚点
        initialScrollParagraph = if (data.hasKey("initialScrollParagraph") && !data.isNull("initialScrollParagraph")) data.getInt("initialScrollParagraph") else null
        initialScrollCharOffset = if (data.hasKey("initialScrollCharOffset") && !data.isNull("initialScrollCharOffset")) data.getInt("initialScrollCharOffset") else null
        Log.d("NativeReaderView", "[Banner/Restore] setChapter parse: chIdx=$chapterIndex initialPage=$initialPage initialScrollPara=$initialScrollParagraph initialScrollOff=$initialScrollCharOffset landOnCover=$landOnCover pendingSwitch=$pendingChapterSwitch")

        // Starting from page 0 means that, without other targets, repaginate's anchor search
        // begins at the new chapter's first page.
        currentPageIndex = 0
        repaginate()
    }

    fun setCoverImageUrl(url: String?) { coverController.setCoverUrl(url) }
    fun setCoverInfo(data: ReadableMap?) { coverController.bindData(data) }

    fun setCustomBackgroundColor(hex: String?) {
        // A blank or unparsable colour becomes null, which means the theme background. An
        // unchanged value returns without redrawing.
        val parsed = try { hex?.takeIf { it.isNotBlank() }?.let { Color.parseColor(it) } } catch (_: Exception) { null }
        if (parsed == customBgColor) return
        customBgColor = parsed
        updatePaints()
    }

    // ===== 字体大小 =====
    fun setFontSize(size: Int) {
        // The new size is in dp. Both paints are updated before the repaginate, and the title
        // keeps its 1.3 ratio.
        fontSizePx = size * density
        textPaint.textSize = fontSizePx
        titlePaint.textSize = fontSizePx * 1.3f
        paginator.clearPageCounts()
        repaginate()
    }

    fun setHasNextChapter(has: Boolean) { if (hasNextChapter != has) { hasNextChapter = has; invalidate() } }
    fun setHasPrevChapter(has: Boolean) { if (hasPrevChapter != has) { hasPrevChapter = has; invalidate() } }

    /**
     * The highlight list is rebuilt on each call. Missing maps are skipped, any type other than
     * underline becomes highlight, and absent dashed or hasNoteMarker flags are false.
     */
    fun setHighlights(data: ReadableArray?) {
        val list = ArrayList<HighlightRange>()
        if (data != null) {
            for (i in 0 until data.size()) {
                val map = data.getMap(i) ?: continue
                val type = map.getString("type") ?: "highlight"
                list.add(
                    HighlightRange(
                        map.getInt("paragraphIndex"), map.getInt("startOffset"), map.getInt("endOffset"),
                        if (type == "underline") "underline" else "highlight",
                        if (map.hasKey("dashed")) map.getBoolean("dashed") else false,
                        if (map.hasKey("hasNoteMarker")) map.getBoolean("hasNoteMarker") else false
                    )
                )
            }
        }
        highlights = list
        curlMode?.clearBitmapCache()
        invalidate()
    }

    /**
     * Line height changes page breaks, so saved counts are cleared and everything is laid out
     * again.
     */
    fun setLineHeight(lh: Float) { lineHeightFactor = lh; paginator.clearPageCounts(); repaginate() }

    fun setNextChapter(data: ReadableMap?) {
        // Same as a chapter payload's nested nextChapter: kept raw, laid out for the drag preview,
        // and in scroll mode appended below the content when no next chapter is placed yet.
        val nc = parseRawChapter(data)
        nextChapterRaw = nc
        nextChapterPages = if (nc != null) buildChapterPages(nc) else emptyList()
        val sm = scrollMode
        if (pageMode == "scroll" && nc != null && sm != null && viewWidth > 0 && viewHeight > 0 && sm.getNextChapterTop() <= 0f) sm.appendChapter(nc)
        invalidate()
    }

    // ===== 翻页模式 =====
    fun setPageMode(mode: String?) {
        // 重排前记录锚点，切换后内容位置保持稳定
        val anchor = if (pageMode == "scroll" && scrollMode != null && scrollLines.isNotEmpty() && scrollY >= 0f) {
            // Leaving scroll mode: the anchor is the scroll position when it is past the cover,
            // falling back to the first body line if the position maps to no body paragraph.
            var a = paginator.positionAt(scrollLines, scrollMode!!.getScrollY())
            // 定位失败或落在标题段（paragraphIndex<0）时，退回第一个正文行
            if (a == null || a.paragraphIndex < 0) {
                val firstP = scrollLines.firstOrNull { it.paragraphIndex >= 0 }
                a = if (firstP != null) {
                    ScrollAnchor(firstP.chapterOffset, firstP.paragraphIndex,
                        firstP.layout.getLineStart(firstP.lineIndex), 0f)
                } else null
            }
            a
        } else if (pages.isNotEmpty()) {
            var para = -1
            // Leaving a paged mode: the anchor is the first paragraph on the nearest text page at
            // or after the current page. The offset is 0, so the other mode lands at the paragraph
            // start.
            for (i in currentPageIndex..pages.size - 1) {
                if (pages[i].isCover || pages[i].isAd) continue
                if (pages[i].lines.isNotEmpty()) {
                    para = pages[i].lines.first().paragraphIndex
                    break
                }
            }
            if (para >= 0) ScrollAnchor(0, para, 0, 0f) else null
        } else null
        // Leaving scroll mode in its cover area lands on the cover page; this is read before the
        // mode changes. Scroll mode lands on its cover only from the cover page (or a landing not
        // yet laid out), so a cover landing left behind is dropped.
        if (isScrollInCover()) landOnCover = true
        scrollPendingCoverLand = landOnCover || isCoverPageShowing()
        // Unknown or null modes become horizontal.
        pageMode = when (mode) { "scroll" -> "scroll"; "curl" -> "curl"; "none" -> "none"; "cover" -> "cover"; else -> "horizontal" }
        // 翻页类模式可能已变化，丢弃旧的 PageTouchHandler 以便按新模式重建
        if (pageMode != "scroll" && pageMode != "curl") flipMode = null
        // Entering scroll mode clears any horizontal drag. Leaving it stops a running fling and
        // resets scrollY, so a later return starts from the anchor.
        if (pageMode == "scroll") {
            ensureScrollMode()
            dragOffset = 0f
        } else {
            scrollMode?.let {
                it.setScrollY(0f)
                it.scroller.abortAnimation()
            }
        }
        if (pageMode == "curl") {
            ensureCurlMode()
        }
        resetSelection()
        adManager.onModeSwitch(pageMode)
        // repaginate reads the anchor to place the new layout and it is cleared right after, so
        // later repaginates fall back to their own anchors.
        modeSwitchAnchor = anchor
        repaginate()
        modeSwitchAnchor = null
        invalidate()
    }

    fun setPrevChapter(data: ReadableMap?) {
        // The mirror of setNextChapter, as with a payload's nested prevChapter.
        val pc = parseRawChapter(data)
        prevChapterRaw = pc
        prevChapterPages = if (pc != null) buildChapterPages(pc) else emptyList()
        val sm = scrollMode
        if (pageMode == "scroll" && pc != null && sm != null && viewWidth > 0 && viewHeight > 0 && currentChapterIndex > 0 && sm.getPrevBottom() <= 0f) sm.prependChapter(pc)
        invalidate()
    }

    // ===== 主题 =====
    fun setTheme(theme: String?) {
        // Anything other than night or eye becomes day. updatePaints recolours without changing
        // the layout.
        this.theme = when (theme) {
            "night" -> "night"
            "eye" -> "eye"
            else -> "day"
        }
        updatePaints()
    }

    /**
     * Same steps as setBottomInsetDp, for the top inset.
     */
    fun setTopInsetDp(dp: Int) {
        if (dp == topInsetDp) return
        topInsetDp = dp
        updateContentPadding()
        paginator.clearPageCounts()
        repaginate()
    }

    fun clearSelection() {
        resetSelection()
    }

    // ===== 底部 Banner：保留当前页之前的分页，从当前页起按缩小后的高度重排 =====
    fun activateBanner(heightDp: Int) {
        // Runs once per activation, only in paged modes and after layout. The pages before the
        // current one stay as they are, and everything from the current page onward is laid out
        // again at the reduced height.
        if (bannerActive) return
        if (pageMode == "scroll") return
        if (viewWidth <= 0 || viewHeight <= 0) return
        val page = pages.getOrNull(currentPageIndex)
        // The layout restarts at the page's first body line, which stays the top of the new
        // current page. A page that begins with the title keeps it.
        val keepTitle = page?.lines?.firstOrNull()?.isTitle == true
        val anchor: PageLine? = page?.lines?.firstOrNull { !it.isTitle && it.paragraphIndex >= 0 }
        // Cover and ad pages, or pages with no usable anchor, leave the banner off.
        if (anchor == null || page == null || page.isCover || page.isAd) return
        val para = anchor.paragraphIndex
        val lineStart = anchor.layout.getLineStart(anchor.lineIndex)
        // For example, a content height of 2000px with a 60dp banner at a density of 3 gives 2000
        // − 180 = 1820px per page from here on.
        val bannerPx = (heightDp * density).toInt().coerceAtLeast(0)
        val contentH = viewHeight - contentPadding.top - contentPadding.bottom
        val reducedH = (contentH - bannerPx).coerceAtLeast(1)
        val frozen = pages.subList(0, currentPageIndex).toList()
        val tail = paginateInternal(chapterTitle, paragraphs, authorNoteParagraphs, Pair(para, lineStart), reducedH, keepTitle)
        if (tail.isEmpty()) return
        pages = frozen + tail
        // The first page of the new tail becomes current. bannerFromPage is its 1-based number, in
        // the same numbering as the current field of onPageChanged.
        currentPageIndex = frozen.size
        bannerActive = true
        bannerInsetPx = bannerPx
        bannerFromPage = currentPageIndex + 1
        paginator.setChapterPageCount(currentChapterIndex, pages.count { !it.isAd && !it.isCover && it.lines.isNotEmpty() })
        curlMode?.clearBitmapCache()
        // As in repaginate, a running animation keeps its drag state; otherwise the drag is reset
        // so the new page is drawn in place.
        if (!isAnimating()) {
            cancelAnimation()
            dragOffset = 0f
            pendingChapterLanding = false
        }
        Log.d("NativeReaderView", "[Banner] activated: frozen=${frozen.size} tail=${tail.size} H=$contentH H′=$reducedH anchor=(para=$para,off=$lineStart) cur=$currentPageIndex")
        notifyPageState()
        invalidate()
    }

    fun dismissSelection() {
        resetSelection()
    }

    /**
     * Turning the banner off in scroll mode only resets the fields. Paged modes reflow from the
     * current page's first body line at full height.
     */
    fun deactivateBanner() {
        if (!bannerActive) return
        if (pageMode == "scroll") {
            bannerActive = false
            bannerInsetPx = 0
            bannerFromPage = Int.MAX_VALUE
            return
        }
        if (viewWidth > 0 && viewHeight > 0) {
            val page = pages.getOrNull(currentPageIndex)
            val anchor = page?.lines?.firstOrNull { !it.isTitle && it.paragraphIndex >= 0 }
            if (anchor != null && page != null && !page.isCover && !page.isAd) {
                val para = anchor.paragraphIndex
                val lineStart = anchor.layout.getLineStart(anchor.lineIndex)
                val frozen = pages.subList(0, currentPageIndex).toList()
                val tail = paginateInternal(chapterTitle, paragraphs, authorNoteParagraphs, Pair(para, lineStart), keepTitle = page.lines.first().isTitle)
                // If the full-height reflow gives nothing, the banner state is cleared and the
                // whole chapter is laid out again.
                if (tail.isEmpty()) {
                    bannerActive = false
                    bannerInsetPx = 0
                    bannerFromPage = Int.MAX_VALUE
                    repaginate()
                    return
                }
                pages = frozen + tail
                currentPageIndex = frozen.size
                bannerActive = false
                bannerInsetPx = 0
                bannerFromPage = Int.MAX_VALUE
                paginator.setChapterPageCount(currentChapterIndex, pages.count { !it.isAd && !it.isCover && it.lines.isNotEmpty() })
                curlMode?.clearBitmapCache()
                if (!isAnimating()) {
                    cancelAnimation()
                    dragOffset = 0f
                    pendingChapterLanding = false
                }
                Log.d("NativeReaderView", "[Banner] deactivated: frozen=${frozen.size} tail=${tail.size} anchor=(para=$para,off=$lineStart) cur=$currentPageIndex")
                notifyPageState()
                invalidate()
                return
            }
            // With no usable anchor, for example on a cover or ad page, a full repaginate restores
            // the normal layout.
            bannerActive = false
            bannerInsetPx = 0
            bannerFromPage = Int.MAX_VALUE
            repaginate()
            Log.d("NativeReaderView", "[Banner] deactivated: no anchor, full repaginate")
            return
        }
        // Before layout there are no pages to reflow, so only the banner fields are reset.
        bannerActive = false
        bannerInsetPx = 0
        bannerFromPage = Int.MAX_VALUE
    }

    // 距离 (x, y) 更近的手柄：1=起点，2=终点，0=都没有
    fun nearestHandle(start: FloatArray?, end: FloatArray?, x: Float, y: Float): Int {
        // A missing handle loses to the other one. When both are missing the result is 0.
        if (start == null && end == null) return 0
        if (start == null) return 2
        if (end == null) return 1
        val sx = start[0]
        val sy = start[1]
        val ex = end[0]
        val ey = end[1]
        // Compares squared distances, so no square root is needed. A tie goes to the start handle.
        return if ((x - sx) * (x - sx) + (y - sy) * (y - sy) <= (x - ex) * (x - ex) + (y - ey) * (y - ey)) 1 else 2
    }

    fun goToPage(page: Int) {
        // Out-of-range requests do nothing. There is no animation, and the event is sent at once.
        if (page >= 0 && page < pages.size) {
            resetSelection()
            currentPageIndex = page
            notifyPageState()
            invalidate()
        }
    }

    /**
     * Curl and paged modes hand over to their handler. In scroll mode the view moves one viewport
     * down, or at the bottom it sends the chapter-end events.
     */
    fun nextPage() {
        resetSelection()
        if (pageMode == "curl") {
            ensureCurlMode().goNext()
            return
        }
        if (pageMode == "scroll") {
            cancelAnimation()
            val maxY = getScrollMaxY()
            // Within half a pixel of the bottom counts as the end. When another chapter exists,
            // the distance scrolled past the next chapter's top is stored before the request, so
            // scroll mode can carry it into the next chapter.
            if (scrollY >= maxY - 0.5f) {
                if (hasNextChapter) {
                    val sm = scrollMode!!
                    var overflow = 0f
                    if (sm.getNextChapterTop() > 0f) {
                        overflow = scrollY - sm.getNextChapterTop()
                    }
                    sm.setPendingScrollY(overflow)
                    emitEvent("onChapterEnd", Arguments.createMap())
                    emitEvent("onNextChapterReq", Arguments.createMap())
                } else {
                    emitEvent("onChapterEnd", Arguments.createMap())
                }
            } else {
                // For example, with scrollY at 1000, a view height of 2000 and a maximum of 2500,
                // the target 3000 is clamped to 2500.
                scrollMode!!.startAnimateTo((scrollY + viewHeight).coerceAtMost(maxY))
            }
            return
        }
        ensureFlipMode().goNext()
    }

    fun removeAdPage() {
        // Only removes the page when the current one is an ad. The index stays put, so the reader
        // lands on the page that followed the ad, or on the new last page.
        if (pages.isEmpty()) return
        val idx = currentPageIndex.coerceIn(0, pages.size - 1)
        if (!pages[idx].isAd) return
        pages = pages.toMutableList().apply { removeAt(idx) }
        currentPageIndex = idx.coerceAtMost(pages.size - 1)
        // The ad counter is reset from its own current count of text pages since the last ad.
        adManager.syncPageCount(adManager.pagesSinceAd)
        curlMode?.clearBitmapCache()
        // 非动画时才重置 drag 状态，动画中 drawAdjacentPagePreview 依赖 dragOffset 判断方向
        if (!isAnimating()) { cancelAnimation(); dragOffset = 0f }
        Log.d("NativeReaderView", "[AdPage] removed ad page at idx=$idx, now cur=$currentPageIndex total=${pages.size}")
        notifyPageState()
        invalidate()
    }

    /**
     * Going back is blocked on the cover page. In scroll mode at the top it asks JS for the
     * previous chapter instead of scrolling.
     */
    fun prevPage() {
        resetSelection()
        if (isCoverPageShowing()) return
        if (pageMode == "curl") {
            ensureCurlMode().goPrev()
            return
        }
        if (pageMode == "scroll") {
            cancelAnimation()
            if (scrollY <= 0.5f) {
                if (hasPrevChapter) emitEvent("onPrevChapterReq", Arguments.createMap())
            } else {
                scrollMode!!.startAnimateTo((scrollY - viewHeight).coerceAtLeast(0f))
            }
            return
        }
        ensureFlipMode().goPrevious()
    }

    /**
     * Replaced as a whole. A null array clears the counts, and curl bitmaps are dropped so bubbles
     * redraw with the new numbers.
     */
    fun setCommentCounts(counts: ReadableArray?) {
        commentCounts = if (counts != null) IntArray(counts.size()) { i -> counts.getInt(i) } else IntArray(0)
        curlMode?.clearBitmapCache()
        invalidate()
    }
}
