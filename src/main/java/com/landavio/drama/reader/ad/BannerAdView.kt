/*
 * Shows one banner express ad from the TTAdSdk inside a React Native view and reports its state to
 * JS as events. setAdSize and setSlotId store new settings and restart loading through
 * reloadForSize, while attach and prop commits only start a load through loadIfIdle when nothing
 * is loading or shown. loadAd destroys the previous ad, builds an AdSlot and keeps it in request,
 * and every SDK callback compares against it so answers from older loads are ignored. A successful
 * render attaches the ad view as the only child, and layoutChild sizes it and sends
 * onBannerAdReady once per load. A dislike choice runs closeAd, which clears everything and sends
 * onBannerAdClosed.
 */
package com.landavio.drama.reader.ad

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.landavio.drama.gromore.AdSdkInitializer
import java.lang.reflect.Method

class BannerAdView(context: Context) : FrameLayout(context) {

  /**
   * Loaded ad; it is destroyed before each new load, on closeAd, or when binding finds the view
   * detached.
   */
  private var ad: TTNativeExpressAd? = null
  /**
   * AdSlot of the newest load, compared by identity in each callback.
   */
  private var request: AdSlot? = null
  /**
   * True from loadAd until an error, empty result, render failure or render success, and it blocks
   * loadIfIdle meanwhile.
   */
  @Volatile private var loading = false
  private var loadStartMs = 0L
  /**
   * Lets layoutChild send onBannerAdReady only once until reloadForSize or closeAd clears it.
   */
  @Volatile private var heightReported = false
  private var slotId: String = "YOUR_BANNER_CODE_ID".trim()
  private var widthDp = DEFAULT_WIDTH_DP
  private var heightDp = DEFAULT_HEIGHT_DP

  fun setAdSize(wDp: Float, hDp: Float) {
    // Exact float comparison, so the same size passed again starts no reload.
    if (wDp == widthDp && hDp == heightDp) return
    widthDp = wDp
    heightDp = hDp
    reloadForSize()
  }

  fun setSlotId(codeId: String?) {
    // A null or empty id falls back to the default id, and an unchanged id causes no reload.
    val next = codeId?.takeIf { it.isNotEmpty() } ?: "YOUR_BANNER_CODE_ID".trim()
    if (next == slotId) return
    slotId = next
    reloadForSize()
  }

  private fun reloadForSize() {
    if (slotId.isEmpty()) return
    // Cleared so the new load reports its height again.
    heightReported = false
    loadAd()
  }

  fun loadAd() {
    if (slotId.isEmpty()) return
    // An Activity is needed for createAdNative and the dislike dialog; without one nothing loads
    // and loading stays false.
    val activity = findActivity(context) ?: return
    loadStartMs = System.currentTimeMillis()
    // The old view and ad are removed before the new request, so only one ad is ever held.
    removeAllViews()
    ad?.runCatching { destroy() }
    ad = null
    loading = true

    AdSdkInitializer.initialize(context.applicationContext)
    // Initialization is requested on every load, and a missing manager ends the load here.
    if (TTAdSdk.getAdManager() == null) {
      Log.w("BannerAd", "loadAd: TTAdSdk not initialized")
      loading = false
      return
    }

    val adSlot = AdSlot.Builder()
      .setCodeId(slotId)
      .setExpressViewAcceptedSize(widthDp, heightDp)
      .setAdCount(1)
      .build()
    // A load started later (a prop changed meanwhile) replaces this one, whose answers are dropped.
    request = adSlot

    TTAdSdk.getAdManager().createAdNative(activity)
      .loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
        override fun onError(code: Int, message: String?) {
          // Stale error from a replaced load.
          if (request !== adSlot) return
          Log.w("BannerAd", "onError: code=$code msg=$message slotId=$slotId")
          loading = false
          // A height of 0 tells JS that no ad is shown.
          sendReadyEvent(0)
        }

        override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
          // Results for a replaced load are destroyed, not kept.
          if (request !== adSlot) { ads?.forEach { it.destroy() }; return }
          // An empty result clears loading and, like an error, reports a height of 0.
          val item = ads?.firstOrNull() ?: run { loading = false; sendReadyEvent(0); return }
          // Stored before render so the reflection fallback and closeAd can reach it.
          ad = item
          item.setExpressInteractionListener(
            object : TTNativeExpressAd.ExpressAdInteractionListener {
              override fun onAdClicked(view: View?, type: Int) {}
              override fun onAdShow(view: View?, type: Int) {
                Log.i("BannerAd", "onAdShow")
              }
              override fun onRenderFail(view: View?, msg: String?, code: Int) {
                if (request !== adSlot) return
                Log.w("BannerAd", "onRenderFail: msg=$msg code=$code")
                loading = false
                sendReadyEvent(0)
              }
              override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                if (request !== adSlot) return
                loading = false
                // Fall back to the ad's express view via reflection when none is passed.
                val adView: View? = view ?: try {
                  // If reflection fails, adView is null and nothing is attached; ad stays set, so
                  // loadIfIdle will not retry.
                  val method: Method? = ad?.javaClass?.getMethod("getExpressAdView")
                  method?.invoke(ad) as? View
                } catch (_: Throwable) {
                  null
                }
                adView?.let { bindAdView(this@BannerAdView, it) }
              }

              private fun bindAdView(banner: BannerAdView, child: View) {
                // Attach once on the UI thread, then re-run the child layout at several delays.
                banner.post {
                  // A detached view skips the attach and releases its ad, so the next attach loads
                  // again. An existing child is kept, so repeated renders never stack views.
                  if (banner.windowToken == null) {
                    if (banner.ad === item) { item.runCatching { destroy() }; banner.ad = null }
                    return@post
                  }
                  if (banner.childCount > 0) return@post
                  banner.addView(
                    child,
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                  )
                  // Each delayed pass re-measures the child; layoutChild returns early once the
                  // view is detached.
                  val delays = longArrayOf(0L, 200L, 500L, 1000L, 2000L, 3000L, 5000L)
                  for (d in delays) {
                    banner.postDelayed({
                      banner.layoutChild()
                      child.requestLayout()
                      child.invalidate()
                    }, d)
                  }
                }
              }
            },
          )
          // The dislike callback needs an Activity; if setting it fails, the error is logged and
          // the ad still renders.
          findActivity(context)?.let { activity ->
            try {
              item.setDislikeCallback(activity, object : TTAdDislike.DislikeInteractionCallback {
                override fun onShow() {}
                override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                  Log.i("BannerAd", "Dislike onSelected: type=$position reason=$value")
                  closeAd()
                }
                override fun onCancel() {}
              })
            } catch (e: Throwable) {
              Log.w("BannerAd", "setDislikeCallback failed: ${e.message}")
            }
          }
          // Rendering ends in onRenderSuccess or onRenderFail on the listener set above.
          item.render()
        }
      })
  }

  /**
   * Trigger a load if one isn't already in flight and nothing is on screen. Called from
   * the manager's onAfterUpdateTransaction and from onAttachedToWindow.
   */
  fun loadIfIdle() {
    // For example, after closeAd leaves ad null, no child and loading false, the next attach or
    // prop commit loads again.
    if (loading || ad != null || childCount > 0) return
    loadAd()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    loadIfIdle()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Intentionally keeps the loaded ad and state.
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)
    // Every layout pass is followed by layoutChild so the child keeps its centered, exact-size
    // bounds.
    if (childCount > 0) layoutChild()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    if (childCount > 0) layoutChild()
  }

  private fun layoutChild() {
    // Needs a child and an attached window.
    if (childCount == 0 || windowToken == null) return
    val child = getChildAt(0)
    val density = resources.displayMetrics.density
    // Before the first layout, the size comes from dp, for example 300dp at density 3 gives 900px.
    val parentW = if (width > 0) width else (widthDp * density).toInt()
    val parentH = if (height > 0) height else (heightDp * density).toInt()
    child.measure(
      MeasureSpec.makeMeasureSpec(parentW, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(parentH, MeasureSpec.EXACTLY),
    )
    // The child is clamped to the parent and centered, for example a 900x135 child in a 900x150
    // parent gets top 7.
    val cw = minOf(child.measuredWidth, parentW)
    val ch = minOf(child.measuredHeight, parentH)
    val l = (parentW - cw) / 2
    val t = (parentH - ch) / 2
    child.layout(l, t, l + cw, t + ch)

    if (ch > 0 && !heightReported) {
      heightReported = true
      // The height comes from the parent width at the fixed default ratio, not from the child or
      // heightDp: 900px wide gives 900*45/300 = 135.
      val reportedH = (parentW * DEFAULT_HEIGHT_DP / DEFAULT_WIDTH_DP).toInt()
      sendReadyEvent(reportedH)
    }
  }

  private fun sendReadyEvent(heightPx: Int) {
    // Outside a ReactContext no event is sent.
    val context = context as? ReactContext ?: return
    val payload = Arguments.createMap().apply { putInt("height", heightPx) }
    context.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(id, "onBannerAdReady", payload)
  }

  private fun sendClosedEvent() {
    val context = context as? ReactContext ?: return
    val payload = Arguments.createMap()
    context.getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(id, "onBannerAdClosed", payload)
  }

  /**
   * User dismissed this banner via the dislike options: remove and destroy the ad,
   * then notify JS.
   */
  private fun closeAd() {
    Log.i("BannerAd", "closeAd: user closed banner via dislike")
    // Reset so a later load reports its height again.
    heightReported = false
    loading = false
    removeAllViews()
    ad?.runCatching { destroy() }
    ad = null
    sendClosedEvent()
  }

  private fun findActivity(ctx: Context): Activity? {
    var c: Context = ctx
    // Unwraps ContextWrapper layers until an Activity appears, and returns null if the chain ends
    // without one.
    while (c is ContextWrapper) {
      if (c is Activity) return c
      c = c.baseContext
    }
    return null
  }

  companion object {
    private const val DEFAULT_WIDTH_DP = 300f
    private const val DEFAULT_HEIGHT_DP = 45f
  }
}
