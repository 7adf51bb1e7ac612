/*
 * Coordinates feed ads for a paged reader, using two slots that each hold a FeedExpressAdHandler.
 * loadAd fills a slot, and the handler's render, video and dislike callbacks, wired in ensureSlot,
 * post their work onto mainHandler. mountAdView then places a slot's view into one shared
 * FrameLayout, which ensureAdContainer creates once and hands to the host through attachAdView. In
 * scroll mode the host reserves gaps with addScrollSpacer and both slots can be used; in other
 * modes only slot 0 is used, and the Page.isAd flag of the current or incoming page drives
 * container visibility. Slot resets are deferred to the next main-loop turn and guarded by
 * slotBusy, so at most one reset per slot is pending.
 */
package com.landavio.drama.reader.controller

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactContext
import com.landavio.drama.gromore.AdSdkInitializer
import com.landavio.drama.gromore.FeedExpressAdHandler
import app.reader.model.Page
import kotlin.math.abs

/**
 * 信息流广告管理器。
 *
 * 管理广告的加载、添加到内容、显示逻辑。
 * 支持 scroll（插入空白广告卡）和 curl/slide（广告作为虚拟页面）两种模式。
 */
class AdPageManager(
    private val context: Context,
    private val mainHandler: Handler,
    private val host: AdPageHost,
    private val callback: AdPageCallback,
) {
  /**
   * Reader state is read through these members on each call, so every decision uses the values at
   * that moment. Code here compares mode against "scroll" and "curl" only; any other mode takes
   * the non-scroll, non-curl branches.
   */
  interface AdPageHost {
    val mode: String
    val pages: List<Page>
    val currentPageIndex: Int
    val viewWidth: Int
    val viewHeight: Int
    val contentPaddingTop: Int
    val contentPaddingLeft: Int
    val contentPaddingRight: Int
    val adTopMargin: Float
    val scrollDelta: Float
    fun isAnimating(): Boolean
    fun isSettling(): Boolean
    fun isDragging(): Boolean
  }

  /**
   * Outgoing notifications to the reader view; attachAdView is called once, when the container is
   * first built, and the host decides where it sits in the view tree.
   */
  interface AdPageCallback {
    fun onDragStart(downX: Float, downY: Float, ev: MotionEvent)
    fun forwardTouch(ev: MotionEvent)
    fun onAdClosed()
    fun onAdGapClosed(slot: Int)
    fun onAdRendered()
    fun requestRefresh()
    fun attachAdView(container: FrameLayout, params: FrameLayout.LayoutParams)
  }

  // region ── 广告状态 ──────────────────────────────────────────────────

  /** 两个广告 slot：scroll 模式两个都用，curl/slide 只用 slot 0 */
  private val slotHandlers = arrayOfNulls<FeedExpressAdHandler>(2)
  /** 每个 slot 是否已有待执行的延迟 reset */
  private val slotBusy = booleanArrayOf(false, false)
  /** 正在显示广告的 slot 索引，-1 表示没有 */
  var activeSlot: Int = -1
    private set
  /**
   * Gates loading, preloading and page counting; it starts false, so nothing is loaded until
   * setAdEnabled(true) is called.
   */
  private var adEnabled: Boolean = false
  /**
   * Number of counted content pages between ad pages; setAdInterval keeps it at 1 or more, which
   * also keeps the modulo in syncPageCount from dividing by zero.
   */
  private var adInterval: Int = 5
  /**
   * Content pages counted since the last ad page; shouldInsertAdPage raises it on forward turns
   * and lowers it, never below zero, on backward turns.
   */
  var pagesSinceAd: Int = 0
    private set
  private var adOffset: Int = 0
  /** 最近一次广告页的页面索引，-1 表示没有 */
  var lastAdPage: Int = -1
  private var adDisplayHeight: Float = 0f
  /**
   * View currently mounted in the container; while it is null, updateAdVisibility hides the
   * container and isContainerShown reports false.
   */
  var adView: View? = null
    private set
  /**
   * Created lazily by ensureAdContainer and assigned nowhere else, so once built the same
   * container is reused; detach and destroy only empty and hide it.
   */
  var adContainer: FrameLayout? = null
    private set
  /**
   * Page index at the previous shouldInsertAdPage call; -1 makes the next call record the index as
   * a baseline without counting.
   */
  private var lastPageIndex: Int = -1

  /** 滚动模式：广告插入的 spacer 记录 */
  data class ScrollAdSpacer(
    val contentY: Float,
    val height: Float,
    val slotIndex: Int,
    /** 按屏幕宽计算的广告自然高度（不含上下边距） */
    val naturalHeight: Float,
  )

  /**
   * Gaps inserted into scroll content, each holding one slot; addScrollSpacer only takes slots
   * that findSpacerSlot reports as unused, so a slot backs at most one spacer.
   */
  var scrollSpacers: MutableList<ScrollAdSpacer> = mutableListOf()
    private set

  // endregion

  /** scroll 模式状态标记，重置时为 -1 */
  var scrollStamp: Long = -1L

  // region ── 公开 API ──────────────────────────────────────────────────

  /**
   * 设置广告开关。关闭时完全释放广告资源。
   */
  fun setAdEnabled(enabled: Boolean) {
    // Disabling detaches the view, releases both handlers and clears spacers; enabling only sets
    // the flag, so ads appear only after a later preloadAd or loadAd call.
    Log.d(TAG, "[AdPage] setAdEnabled($enabled), current=$adEnabled")
    if (adEnabled == enabled) return
    adEnabled = enabled
    if (!enabled) {
      detachAdView()
      // 释放所有 slot 的广告
      for (i in slotHandlers.indices) {
        slotHandlers[i]?.release()
        slotHandlers[i] = null
      }
      activeSlot = -1
      scrollSpacers.clear()
    }
    // 仅在视图已有尺寸时请求刷新
    if (host.viewWidth > 0 && host.viewHeight > 0) {
      callback.requestRefresh()
    }
  }

  fun setAdInterval(interval: Int) {
    // Values below 1 become 1, so 0 or -3 both store 1; a refresh is requested only when ads are
    // on and the view already has a size.
    val clamped = interval.coerceAtLeast(1)
    if (adInterval == clamped) return
    adInterval = clamped
    if (adEnabled && host.viewWidth > 0 && host.viewHeight > 0) {
      callback.requestRefresh()
    }
  }

  val currentAdInterval: Int get() = adInterval

  fun setAdOffset(offset: Int) {
    // Negative offsets are stored as 0, and an unchanged value returns early.
    val clamped = offset.coerceAtLeast(0)
    if (adOffset == clamped) return
    adOffset = clamped
  }

  fun getDisplayedView(): View? {
    // Prefers the view of the active slot; if no slot is active or its handler has no view, it
    // falls back to slot 0's view and then to the last mounted adView.
    if (activeSlot in 0..1) {
      slotHandlers[activeSlot]?.adView?.let { return it }
    }
    return slotHandlers[0]?.adView ?: adView
  }

  val isAdEnabled: Boolean get() = adEnabled

  /** 任一 slot 或当前挂载的位置上是否有广告 View */
  fun hasAdView(): Boolean {
    for (h in slotHandlers) {
      if (h?.adView != null) return true
    }
    return adView != null
  }

  fun hideAdContainer() {
    adContainer?.visibility = View.GONE
  }

  /** slot 0 的广告是否已就绪 */
  fun isAdReady(): Boolean = slotHandlers[0]?.isReady() == true

  /**
   * 预加载广告：准备 slot 0、初始化 SDK 并发起加载。
   */
  fun preloadAd() {
    // Returns silently without a ReactContext, a current activity or a non-blank unit id; loadAd
    // repeats these checks, so this path adds only the early creation of slot 0.
    if (!adEnabled) return
    val ctx = context as? ReactContext ?: return
    if (ctx.currentActivity == null) return
    if (AD_UNIT_ID.trim().isEmpty()) return
    ensureSlot(0)
    AdSdkInitializer.initialize(ctx.applicationContext)
    loadAd()
  }

  /**
   * 判断当前页是不是广告页。
   */
  fun isCurrentPageFlagged(): Boolean {
    val pages = host.pages
    if (pages.isEmpty()) return false
    // The index is clamped, so an out-of-range value reads an edge page instead of throwing; for
    // example, index 12 in a 10-page list checks page 9.
    val cur = pages[host.currentPageIndex.coerceIn(0, pages.size - 1)]
    return cur.isAd
  }

  /**
   * 翻页后统计经过的内容页数，达到间隔且前后都不是广告页、广告已就绪时返回 true。
   * 向回翻时扣减计数。
   */
  fun shouldInsertAdPage(pages: List<Page>, currentPageIndex: Int): Boolean {
    if (!adEnabled) return false
    // Example: with adInterval 5, pagesSinceAd 3, last 10 and current 12, where pages 11 and 12
    // are content, the count becomes 5; if page 13 exists and is not an ad, page 11 is not an ad
    // and slot 0 is ready, the count resets to 0 and true is returned.
    val last = lastPageIndex
    if (last < 0) {
      lastPageIndex = currentPageIndex
      return false
    }
    if (currentPageIndex > last) {
      var counted = 0
      // Only pages that are neither ads nor buffers and have lines are counted, and out-of-range
      // indexes are skipped, so a jump of several pages adds every skipped content page at once.
      for (idx in last + 1..currentPageIndex) {
        val page = pages.getOrNull(idx)
        if (page != null && !page.isAd && !page.isBuffer && page.lines.isNotEmpty()) counted++
      }
      pagesSinceAd += counted
      lastPageIndex = currentPageIndex
      if (pagesSinceAd >= adInterval) {
        val isLastPage = currentPageIndex >= pages.size - 1
        val nextIsAd = pages.getOrNull(currentPageIndex + 1)?.isAd == true
        // True when the current page is content and the page before it is an ad, which prevents an
        // ad page from being placed right after another ad.
        val prevIsAd = pages.getOrNull(currentPageIndex)?.isAd != true &&
          pages.getOrNull(currentPageIndex - 1)?.isAd == true
        // If any condition fails the count is kept, so the next forward turn tries again with
        // pagesSinceAd still at or above the interval.
        if (!isLastPage && !nextIsAd && !prevIsAd && isAdReady()) {
          pagesSinceAd = 0
          return true
        }
      }
    } else if (currentPageIndex < last) {
      var counted = 0
      for (idx in currentPageIndex + 1..last) {
        val page = pages.getOrNull(idx)
        if (page != null && !page.isAd && !page.isBuffer && page.lines.isNotEmpty()) counted++
      }
      // Moving back subtracts the content pages between the new index and the old one, floored at
      // zero; for example, a count of 2 after moving back over 4 content pages becomes 0, not -2.
      pagesSinceAd = (pagesSinceAd - counted).coerceAtLeast(0)
      lastPageIndex = currentPageIndex
    }
    return false
  }

  // endregion

  // region ── Scroll 模式相关 ──────────────────────────────────────────

  /**
   * 请求广告加载。scroll 模式使用空闲 slot，curl/slide 模式只用 slot 0。
   * @param scrollY 未使用
   * @param screenH 未使用
   */
  fun loadAd(scrollY: Float = 0f, screenH: Float = 0f) {
    if (!adEnabled) return
    val ctx = context as? ReactContext ?: return
    val act = ctx.currentActivity ?: return
    val adUnitId = AD_UNIT_ID.trim()
    if (adUnitId.isEmpty()) return

    val isScroll = host.mode == "scroll"

    // slot 分配：scroll 模式取空闲 slot，slide/curl 只用 slot 0
    val slot = if (isScroll) {
      // Takes the first slot that is missing or idle; when both slots are busy, the call does
      // nothing.
      findFreeSlot() ?: return
    } else {
      // If slot 0 exists and is not idle, the call returns without loading, so an ad that is
      // loading or already loaded is kept; otherwise slot 0 is used.
      slotHandlers[0]?.takeIf { !it.isIdle() }?.let { return } ?: 0
    }
    val handler = ensureSlot(slot)
    AdSdkInitializer.initialize(ctx.applicationContext)

    val density = ctx.resources.displayMetrics.density

    // For example, a viewWidth of 1080 at density 3.0 gives 360 dp.
    val widthDp = (host.viewWidth / density).toInt()
    // scroll 模式高度传 0，slide/curl 用内容区高度
    val heightDp = if (isScroll) 0 else ((host.viewHeight - host.contentPaddingTop) / density).toInt()
    // An unsized view aborts the load here, after the slot has already been created and the SDK
    // initialized.
    if (widthDp <= 0) return

    handler.load(act, adUnitId, widthDp, heightDp)
  }

  /** 滚动模式：重置 spacer 相关状态 */
  fun resetScrollAdState(contentOffset: Int = 0) {
    // Clearing the spacers through removeSpacers also queues a reset for every slot they held.
    scrollStamp = -1L
    removeSpacers { true }
    activeSlot = -1
  }

  /** 滚动模式：按偏移同步页数计数 */
  fun syncPageCount(offset: Int) {
    // For example, offset 12 with interval 5 gives 2; lastPageIndex -1 makes the next
    // shouldInsertAdPage call start from a fresh baseline.
    pagesSinceAd = offset % adInterval
    lastPageIndex = -1
  }

  /** 移除满足条件的 spacer，并 reset 其占用的 slot */
  fun removeSpacers(predicate: (ScrollAdSpacer) -> Boolean) {
    // Matching spacers are collected before removal so their slots are still known; each slot then
    // goes through consumeSlot, which hides it if it is active and resets it on the next loop
    // turn.
    val removed = scrollSpacers.filter { predicate(it) }
    if (removed.isEmpty()) return
    scrollSpacers.removeAll(predicate)
    removed.forEach { consumeSlot(it.slotIndex) }
  }

  /** scroll 模式：查找广告已就绪且未被 spacer 占用的 slot 索引 */
  fun findSpacerSlot(): Int? {
    // Slots are checked in order, so slot 0 wins when both are ready and free.
    for (i in 0..1) {
      if (slotHandlers[i] == null || !slotHandlers[i]!!.isReady()) continue
      if (scrollSpacers.none { it.slotIndex == i }) return i
    }
    return null
  }

  /**
   * 增加 scroll spacer。
   * @return spacer 的 contentY + height，无空闲 slot 时返回 null
   */
  fun addScrollSpacer(insertY: Float, screenH: Float): Pair<Float, Float>? {
    // Example: with viewWidth 1080 and adTopMargin 24, naturalH is 1080 × 667 / 375 = 1920.96 and
    // spacerH is 1968.96, so the result is (insertY, 1968.96).
    val slot = findSpacerSlot() ?: return null
    if (slotHandlers[slot] == null) return null
    // 自然高度按屏幕宽 375:667 计算，上下各留 adTopMargin
    val naturalH = host.viewWidth * 667f / 375f
    val spacerH = host.adTopMargin * 2f + naturalH
    val spacer = ScrollAdSpacer(insertY, spacerH, slot, naturalH)
    scrollSpacers.add(spacer)
    Log.d(TAG, "[AdPage] scroll spacer activated at contentY=$insertY, height=$spacerH, slot=$slot, total spacers=${scrollSpacers.size}")
    return insertY to spacerH
  }

  // endregion

  // region ── 导航方法 ──────────────────────────────────────────────────

  /**
   * 根据拖拽偏移更新广告容器的可见性和平移。
   * scrollDelta<0 看 pageIndex+1；>0 看 pageIndex-1。
   */
  fun updateAdVisibility() {
    val delta = host.scrollDelta
    val mode = host.mode
    val pages = host.pages
    val cur = host.currentPageIndex

    // 拖拽中相邻页是广告页时，提前挂载广告
    if (delta != 0f && mode != "curl") {
      // The incoming page is mounted ahead of time, so its container can be placed before the drag
      // reaches it.
      val incomingIndex = if (delta < 0) cur + 1 else cur - 1
      if (incomingIndex >= 0 && incomingIndex < pages.size && pages[incomingIndex].isAd) {
        val shown = adContainer
        if (shown == null || shown.visibility != View.VISIBLE) mountAdView()
      }
    }
    val container = adContainer ?: return
    if (adView == null) { container.visibility = View.GONE; return }
    // Curl mode never shows the container through this method.
    if (mode == "curl") { container.visibility = View.GONE; return }

    if (delta == 0f) {
      if (isCurrentPageFlagged()) {
        container.visibility = View.VISIBLE
        container.translationX = 0f
      } else {
        container.visibility = View.GONE
      }
    } else if (isCurrentPageFlagged()) {
      // While a page-turn animation runs, the current ad's container stays invisible but keeps its
      // layout, with no offset; during a plain drag it follows the finger by delta.
      if (host.isAnimating()) {
        container.visibility = View.INVISIBLE
        container.translationX = 0f
      } else {
        container.visibility = View.VISIBLE
        container.translationX = delta
      }
    } else {
      val incomingIndex = if (delta < 0) cur + 1 else cur - 1
      if (incomingIndex >= 0 && incomingIndex < pages.size && pages[incomingIndex].isAd) {
        // The incoming ad slides in from the side: with width 1080 and delta -300 the container
        // sits at 780 and moves toward 0 as the drag grows, while delta 200 toward a previous ad
        // page puts it at -880.
        val translateX = (if (delta < 0) host.viewWidth.toFloat() else -host.viewWidth.toFloat()) + delta
        container.visibility = View.VISIBLE
        container.translationX = translateX
      } else {
        container.visibility = View.GONE
      }
    }
  }

  /**
   * 状态同步：只在当前页是广告页时显示广告，其他页隐藏。
   * 拖拽或回弹中先隐藏容器。
   */
  fun syncAdVisibility() {
    if (!isCurrentPageFlagged()) {
      adContainer?.visibility = View.GONE
      return
    }
    // When neither settling nor dragging, the ad is remounted if the container is missing, not
    // visible or has no view, and mountAdView makes it visible outside scroll mode.
    if (!host.isSettling() && !host.isDragging()) {
      val c = adContainer
      if (c == null || c.visibility != View.VISIBLE || adView == null) {
        mountAdView()
      }
      adContainer?.translationX = 0f
    } else {
      val c = adContainer
      // During a drag or settle, a visible container becomes INVISIBLE rather than GONE, and
      // updateAdVisibility positions it during the drag.
      if (c != null && c.visibility == View.VISIBLE) c.visibility = View.INVISIBLE
    }
  }

  /**
   * 判断触摸事件是否应该被拦截。
   */
  fun shouldBlockTouch(): Boolean {
    // 翻页动画进行中且有偏移时拦截
    if (host.isAnimating() && host.scrollDelta != 0f) {
      // The result is false only when no offset animation is running and the container is visible,
      // sized and holding adView.
      return true
    }
    return !isContainerShown()
  }

  /**
   * container 是否真正显示（visible && 有尺寸 && 有 adView）。
   */
  fun isContainerShown(): Boolean {
    val c = adContainer ?: return false
    return c.visibility == View.VISIBLE && c.width > 0 && c.height > 0 && adView != null
  }

  /**
   * 把指定 slot 的广告 View 挂到容器中并完成测量和布局。
   */
  fun mountAdView(slot: Int = 0) {
    val isScroll = host.mode == "scroll"
    // scroll 模式支持多 slot；curl/slide 锁定 slot 0
    val resolvedSlot = if (isScroll) slot else 0
    // A slot outside 0..1, a missing handler or a handler without a view returns without changing
    // any state.
    if (resolvedSlot < 0 || resolvedSlot > 1) return
    val handler = slotHandlers[resolvedSlot] ?: return
    val view = handler.adView ?: return
    // This width only gates mounting at the size check below, while layout uses the full
    // viewWidth; if the horizontal padding uses up the whole width, nothing is mounted.
    val containerW = host.viewWidth - host.contentPaddingLeft - host.contentPaddingRight

    // 先让 view 自测以获取固有尺寸
    view.measure(
      View.MeasureSpec.makeMeasureSpec(host.viewWidth, View.MeasureSpec.AT_MOST),
      View.MeasureSpec.makeMeasureSpec(host.viewHeight, View.MeasureSpec.AT_MOST),
    )
    val rawW = view.measuredWidth.coerceAtLeast(0)
    val rawH = view.measuredHeight.coerceAtLeast(0)
    val sdkW = handler.width
    val sdkH = handler.height
    val screenW = host.viewWidth

    // 有 SDK 渲染尺寸时按屏幕宽等比计算自然高度；scroll 模式展示高度固定为 375:667
    val (naturalW, naturalH, displayH) = if (sdkW > 0f && sdkH > 0f) {
      val w = screenW.toFloat()
      // Example: an SDK render of 600×400 on a 1080-wide screen gives naturalH 400 × 1080 / 600 =
      // 720; non-scroll modes display 720, while scroll displays 1080 × 667 / 375, which is 1920
      // after truncation.
      val naturalH = (sdkH * w / sdkW).toInt().coerceAtLeast(1)
      val displayH = if (isScroll) (w * 667f / 375f).toInt() else naturalH
      Triple(screenW, naturalH, displayH)
    } else {
      val displayH = if (isScroll) (screenW * 667f / 375f).toInt() else rawH
      Triple(rawW, rawH, displayH)
    }
    if (isScroll) adDisplayHeight = displayH.toFloat()
    Log.d(TAG, "[AdPage] mountAdView: slot=$resolvedSlot, measured=${rawW}x${rawH}, rendered=${sdkW}x${sdkH}, screenW=$screenW -> natural=${naturalW}x${naturalH} display=${naturalW}x${displayH}")

    // 容器高：scroll 为展示高度加上下边距，slide/curl 为内容区高度
    val containerH = if (isScroll) (displayH + host.adTopMargin * 2f).toInt() else (host.viewHeight - host.contentPaddingTop)
    if (containerW <= 0 || containerH <= 0) return

    val containerLayoutW = host.viewWidth
    val container = ensureAdContainer(containerW, containerH)

    // A view already in this container is not re-added, and if the size is also unchanged, the
    // manual layout below is skipped.
    val alreadyAttached = view.parent == container
    if (!alreadyAttached) {
      try {
        (view.parent as? ViewGroup)?.removeView(view)
        // slide/curl 容器只保留当前广告
        if (!isScroll) container.removeAllViews()
        container.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        view.setBackgroundColor(Color.TRANSPARENT)
      } catch (e: Throwable) {
        // An attach failure is logged and returns before activeSlot or adView change, so the
        // previous state stays in place.
        Log.w(TAG, "mountAdView addView failed (SDK async race?), skip: ${e.message}")
        return
      }
    }
    // scroll：slot 变化时隐藏旧 slot 的广告，显示新的
    if (isScroll && resolvedSlot != activeSlot) {
      val prev = activeSlot
      // The previous slot's view stays in the container but becomes invisible, so a scroll
      // container can hold both slots' views at once.
      if (prev in 0..1) (slotHandlers[prev]?.adView?.visibility = View.INVISIBLE)
      view.visibility = View.VISIBLE
      activeSlot = resolvedSlot
    } else if (!isScroll) {
      activeSlot = 0
    }
    // Recorded after attachment so that isContainerShown and the visibility methods see the new
    // view.
    adView = view

    // 新挂载或容器尺寸变化时手动 measure/layout
    if (!alreadyAttached || container.width != containerLayoutW || container.height != containerH) {
      container.measure(
        View.MeasureSpec.makeMeasureSpec(containerLayoutW, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(containerH, View.MeasureSpec.EXACTLY),
      )
      // This top edge matches the topMargin that ensureAdContainer sets in the layout params.
      val hTop = if (isScroll) 0 else host.contentPaddingTop
      container.layout(0, hTop, containerLayoutW, hTop + containerH)

      if (isScroll) {
        // 水平居中，顶部留 adTopMargin
        view.measure(
          View.MeasureSpec.makeMeasureSpec(naturalW, View.MeasureSpec.AT_MOST),
          View.MeasureSpec.makeMeasureSpec(displayH, View.MeasureSpec.AT_MOST),
        )
        val layoutW = view.measuredWidth.coerceAtLeast(1)
        val layoutH = view.measuredHeight.coerceAtLeast(1)
        // For example, a container width of 1080 and a view width of 1000 give a left margin of
        // 40.
        val lm = (containerLayoutW - layoutW) / 2
        val tm = host.adTopMargin.toInt()
        view.layout(lm, tm, layoutW + lm, layoutH + tm)
      } else {
        // slide：水平居中，顶部对齐
        view.measure(
          View.MeasureSpec.makeMeasureSpec(containerLayoutW, View.MeasureSpec.AT_MOST),
          View.MeasureSpec.makeMeasureSpec(containerH, View.MeasureSpec.AT_MOST),
        )
        val mW = view.measuredWidth
        val mH = view.measuredHeight
        val xLeft = (containerLayoutW - mW) / 2
        view.layout(xLeft, 0, mW + xLeft, mH)
      }
    }
    // scroll 模式不改变容器可见性
    container.translationX = 0f
    container.visibility = if (isScroll) {
      container.visibility
    } else {
      View.VISIBLE
    }
    container.requestLayout()
    container.invalidate()
  }

  /** 隐藏容器并清空当前广告 View，下一帧移除容器内的子 View。 */
  fun detachAdView() {
    // Hiding the container and clearing adView happen at once, but the children are removed on a
    // later loop turn; the posted block reads adContainer when it runs.
    adContainer?.let {
      it.visibility = View.GONE
      it.translationX = 0f
    }
    adView = null
    mainHandler.post {
      try {
        adContainer?.removeAllViews()
      } catch (e: Throwable) {
        Log.w(TAG, "detachAdView delayed removeAllViews failed: ${e.message}")
      }
    }
  }

  /**
   * mode 切换：切到 curl/slide 时清除 spacers、reset slot#1 并卸下广告。
   */
  fun onModeSwitch(newMode: String) {
    // Switching to scroll does nothing here. Switching away queues one reset of slot 1, guarded by
    // slotBusy[1] in the same way as consumeSlot.
    if (newMode != "scroll") {
      removeSpacers { true }
      if (slotHandlers[1] != null && !slotBusy[1]) {
        slotBusy[1] = true
        mainHandler.post {
          slotBusy[1] = false
          try { slotHandlers[1]?.reset() } catch (e: Throwable) {
            Log.w(TAG, "onModeSwitch consume(1) failed: ${e.message}")
          }
        }
      }
      if (activeSlot == 1) activeSlot = -1
      detachAdView()
    }
  }

  // ── private helpers ─────────────────────────────────────────────

  private fun ensureAdContainer(contentW: Int, contentH: Int): FrameLayout {
    // An existing container is reused; its layout params change only when the width, height or
    // margins differ, so needless layout passes are avoided. The width is always the screen width.
    val yTop = if (host.mode == "scroll") 0 else host.contentPaddingTop
    val screenW = host.viewWidth
    adContainer?.let { existing ->
      // 仅在尺寸变化时更新 layoutParams，避免无效 requestLayout
      val lp = existing.layoutParams as? FrameLayout.LayoutParams
      if (lp != null) {
        val needUpdate = lp.width != screenW || lp.height != contentH || lp.leftMargin != 0 || lp.topMargin != yTop
        if (needUpdate) {
          lp.width = screenW; lp.height = contentH; lp.leftMargin = 0; lp.topMargin = yTop
          existing.layoutParams = lp
        }
      }
      return existing
    }
    // Touch movements on the ad that stay within the touch slop reach the ad view. Past the slop
    // on either axis, the container takes over, converts the coordinates to the parent's space and
    // calls onDragStart, then sends later events through forwardTouch until UP or CANCEL.
    val c = object : FrameLayout(context) {
      private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
      private var downX = 0f
      private var downY = 0f
      private var dragging = false
      override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Once dragging, every later event is intercepted, so it is handled in onTouchEvent.
        if (dragging) return true
        when (ev.actionMasked) {
          MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y }
          MotionEvent.ACTION_MOVE -> {
            val dx = ev.x - downX
            val dy = ev.y - downY
            // 移动超过 touchSlop 后接管拖拽，把坐标换算到父容器后交给 callback
            if (host.mode == "scroll") {
              if (abs(dx) > touchSlop || abs(dy) > touchSlop) {
                dragging = true
                // Local coordinates plus left, top and translation give the position in the
                // parent; for example, left 0, translationX 780 and x 50 give 830.
                val shadowDownX = downX + left + translationX
                val shadowDownY = downY + top + translationY
                val shadowX = ev.x + left + translationX
                val shadowY = ev.y + top + translationY
                // The callback gets a copy so the original event is not moved; the copy is
                // recycled as soon as the callback returns, so the callback must not keep it.
                val sev = MotionEvent.obtain(ev); sev.setLocation(shadowX, shadowY)
                callback.onDragStart(shadowDownX, shadowDownY, sev)
                sev.recycle()
                return true
              }
            } else if (abs(dx) > touchSlop || abs(dy) > touchSlop) {
              dragging = true
              val shadowDownX = downX + left + translationX
              val shadowDownY = downY + top + translationY
              val shadowX = ev.x + left + translationX
              val shadowY = ev.y + top + translationY
              val sev = MotionEvent.obtain(ev); sev.setLocation(shadowX, shadowY)
              callback.onDragStart(shadowDownX, shadowDownY, sev)
              sev.recycle()
              return true
            }
          }
        }
        return false
      }
      @SuppressLint("ClickableViewAccessibility")
      override fun onTouchEvent(ev: MotionEvent): Boolean {
        // When not dragging, a DOWN returns false, so the container itself does not consume the
        // gesture.
        if (dragging || ev.actionMasked == MotionEvent.ACTION_DOWN) {
          if (dragging) {
            if (parent as? View != null) {
              val shadowX = ev.x + left + translationX
              val shadowY = ev.y + top + translationY
              val sev = MotionEvent.obtain(ev); sev.setLocation(shadowX, shadowY)
              callback.forwardTouch(sev)
              sev.recycle()
            }
            // Clearing the flag on UP or CANCEL lets the next gesture start again with the slop
            // check.
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) dragging = false
            return true
          }
        }
        return false
      }
    }.apply {
      clipChildren = false
      // The container starts GONE; mountAdView makes it visible outside scroll mode.
      visibility = View.GONE
    }
    val params = FrameLayout.LayoutParams(screenW, contentH).apply {
      setMargins(0, yTop, 0, 0)
    }
    callback.attachAdView(c, params)
    adContainer = c
    return c
  }

  /**
   * 查指定 slot 的 FeedExpressAdHandler（没有则新建）。
   */
  private fun ensureSlot(i: Int): FeedExpressAdHandler {
    slotHandlers[i]?.let { return it }
    // Only "renderSuccess" events are acted on; other event names are ignored.
    val h = FeedExpressAdHandler(mainHandler) { _, name, _ ->
      // renderSuccess 后切到主线程处理
      if (name == "renderSuccess") {
        if (host.mode == "scroll") {
          mainHandler.post { callback.onAdRendered() }
        } else {
          // curl/slide：当前正停在广告页时立即显示
          if (isCurrentPageFlagged()) mainHandler.post { showAdForCurrentPage() }
        }
      }
    }
    // When a video ad loads while an ad page is current, the container is hidden and shown again
    // 80 ms later through hideAndRevealLater.
    h.setVideoLoadCallback {
      mainHandler.post { if (isCurrentPageFlagged()) hideAndRevealLater() }
    }
    h.setDislikeCallback { mainHandler.post {
      // Closing an ad via dislike hides the container, queues a reset of this slot, then tells the
      // host to drop the ad page, or in scroll mode the gap of this slot.
      Log.i(TAG, "[AdPage] ad closed via dislike, removing ad page"); detachAdView(); consumeSlot(i)
      if (host.mode == "scroll") callback.onAdGapClosed(i) else callback.onAdClosed() } }
    // Stored so later ensureSlot calls return this same handler until a release sets the slot back
    // to null.
    slotHandlers[i] = h
    return h
  }

  /** 查空闲 slot（未创建或 idle 状态），没有则 null。 */
  private fun findFreeSlot(): Int? {
    // Free means not created yet or idle; slot 0 is preferred.
    for (j in 0..1) {
      val h = slotHandlers[j]
      if (h == null || h.isIdle()) return j
    }
    return null
  }

  /** 延后到下一帧 reset 指定 slot 的广告。 */
  private fun consumeSlot(i: Int) {
    // Returns if the slot is empty or a reset is already pending. An active slot is hidden and
    // cleared at once, and the reset runs on the next loop turn.
    val h = slotHandlers[i] ?: return
    if (slotBusy[i]) return
    slotBusy[i] = true
    // 若此 slot 正在展示，先隐藏
    if (i == activeSlot) {
      adView?.visibility = View.INVISIBLE
      adView = null
      activeSlot = -1
    }
    mainHandler.post {
      slotBusy[i] = false
      try { h.reset() } catch (e: Throwable) {
        Log.w(TAG, "consumeSlot($i) failed: ${e.message}")
      }
    }
  }

  /**
   * 先隐藏容器，80ms 后若仍停在广告页且无拖拽偏移再显示。
   */
  fun hideAndRevealLater() {
    // INVISIBLE keeps the container's layout while hidden; every call posts its own reveal, and
    // none of them is cancelled.
    if (!isCurrentPageFlagged()) return
    val container = adContainer ?: return
    if (adView == null) return
    container.visibility = View.INVISIBLE
    mainHandler.postDelayed({ revealAfterDelay(container) }, 80)
  }

  private fun revealAfterDelay(c: FrameLayout) {
    // The check runs again because the reader may have turned the page or started dragging during
    // the 80 ms.
    if (!isCurrentPageFlagged()) return
    if (host.scrollDelta != 0f) return
    c.visibility = View.VISIBLE
    c.translationX = 0f
    c.requestLayout()
  }

  /**
   * 在当前页显示广告。
   * curl 模式下只确保广告已加载，不挂载。
   */
  fun showAdForCurrentPage() {
    // Also reached from the render callback outside scroll mode. loadAd runs only when slot 0 has
    // no view, and loadAd itself returns early when slot 0 is not idle.
    if (!isCurrentPageFlagged()) return
    // 确保广告已加载
    if (slotHandlers[0]?.adView == null) loadAd()
    if (host.mode == "curl") return
    mountAdView()
  }

  // endregion

  // region ── destroy ──────────────────────────────────────────────

  /**
   * 完全销毁广告资源。
   */
  fun destroy() {
    Log.d(TAG, "[AdPage] destroy() called, releasing ad resources")
    // Beyond what setAdEnabled(false) does, this also resets pagesSinceAd and scrollStamp;
    // adEnabled and lastPageIndex keep their values, and the container is kept.
    detachAdView()
    for (i in slotHandlers.indices) {
      slotHandlers[i]?.release()
      slotHandlers[i] = null
    }
    activeSlot = -1
    pagesSinceAd = 0
    scrollSpacers.clear()
    scrollStamp = -1L
  }

  /**
   * 隐藏当前广告，下一帧 reset slot 0、清空容器并重新加载广告。
   */
  fun consumeAdForRotation() {
    Log.d(TAG, "[AdPage] consumeAdForRotation() called, lastAdPage=$lastAdPage")
    // The container and slot 0 handler are captured now, so the deferred cleanup acts on them even
    // if the fields change. If a reset is already pending, the method returns after hiding and no
    // second reload is queued. Otherwise the posted block resets the slot, empties the container
    // and calls loadAd for the next ad.
    val savedContainer = adContainer
    val prevHandler = slotHandlers[0]
    savedContainer?.visibility = View.GONE
    adView = null
    activeSlot = -1
    lastAdPage = -1
    if (slotBusy[0]) return
    slotBusy[0] = true
    mainHandler.post {
      slotBusy[0] = false
      try {
        prevHandler?.reset()
        savedContainer?.removeAllViews()
        savedContainer?.translationX = 0f
      } catch (e: Throwable) {
        Log.w(TAG, "consumeAdForRotation delayed cleanup failed: ${e.message}")
      }
      loadAd()
    }
  }
  // endregion

  companion object {
    private const val TAG = "AdPageManager"
    private const val AD_UNIT_ID = "YOUR_AD_UNIT_ID"
  }
}
