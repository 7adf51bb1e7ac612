/*
 * Loads, renders and holds a single feed express ad from the ad SDK, then reports its progress to
 * JS through sendEvent under the ad type "feedAd". A three-step state (IDLE, LOADING, READY)
 * limits the handler to one load at a time. loadCount serves as a request token that each SDK
 * listener captures, so answers to older requests can be told apart. Callers start with load, read
 * view, width and height once renderSuccess is emitted, and call reset or release to go back to
 * IDLE before the next load.
 */
package com.landavio.drama.gromore

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.facebook.react.bridge.WritableMap

/**
 * 管理单个 Feed 信息流广告的加载、渲染、回调、事件上报。
 */
class FeedExpressAdHandler(
    private val mainHandler: Handler,
    private val sendEvent: (adType: String, event: String, data: WritableMap?) -> Unit
) {
    @Volatile private var state = State.IDLE
    /** Counts load requests. Only the latest request's callbacks are taken; earlier ones are stale. */
    @Volatile private var loadCount = 0
    /**
     * Set in onNativeExpressAdLoad before render(), so onRenderSuccess can fall back to it by
     * reflection; destroyed by load, reset and release.
     */
    private var expressAd: TTNativeExpressAd? = null
    var adView: View? = null

    /**
     * Each list holds at most one callback, because both setters clear it before adding.
     */
    private val videoLoadCallbacks = mutableListOf<() -> Unit>()
    private val dislikeCallbacks = mutableListOf<() -> Unit>()

    /**
     * Filled from onRenderSuccess and set back to 0 whenever the ad is dropped.
     */
    @Volatile var width: Float = 0f
        private set
    @Volatile var height: Float = 0f
        private set

    /**
     * READY with a null adView, which happens when the view cannot be resolved, still counts as
     * not ready.
     */
    fun isReady(): Boolean = state == State.READY && adView != null
    fun isIdle(): Boolean = state == State.IDLE
    val view: View? get() = if (state == State.READY) adView else null

    private fun emitToJs(event: String, data: WritableMap?) {
        sendEvent("feedAd", event, data)
    }

    fun setVideoLoadCallback(cb: () -> Unit) {
        videoLoadCallbacks.clear()
        videoLoadCallbacks.add(cb)
    }

    fun setDislikeCallback(cb: () -> Unit) {
        dislikeCallbacks.clear()
        dislikeCallbacks.add(cb)
    }

    /** 加载广告 */
    fun load(
        activity: Activity,
        slotId: String,
        expressWidthDp: Int,
        expressHeightDp: Int
    ) {
        // Check-and-set under the lock means that of two overlapping load calls only the first
        // proceeds; the second returns without emitting anything. request is the new count, so the
        // third load ever made carries 3.
        val request = synchronized(this) {
            if (state != State.IDLE) return
            state = State.LOADING
            ++loadCount
        }

        // The state was already moved to LOADING, so it has to go back to IDLE here or later loads
        // would be refused.
        if (slotId.isEmpty()) {
            Log.w("GroMore", "Feed ad slotId is empty")
            synchronized(this) { state = State.IDLE }
            emitToJs("loadFailed", null)
            return
        }

        // Detaches any leftover view from its parent and destroys any leftover ad before dropping them.
        adView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        adView = null
        try { expressAd?.destroy() } catch (_: Throwable) {}
        expressAd = null
        width = 0f
        height = 0f

        // The SDK request is made on the main handler; any failure inside it resets to IDLE and
        // emits loadFailed.
        mainHandler.post {
            try {
                if (TTAdSdk.getAdManager() == null) {
                    Log.w("GroMore", "FeedAd TTAdSdk not ready")
                    synchronized(this) { state = State.IDLE }
                    emitToJs("loadFailed", null)
                    return@post
                }

                val adSlot = AdSlot.Builder()
                    .setCodeId(slotId)
                    .setExpressViewAcceptedSize(expressWidthDp.toFloat(), expressHeightDp.toFloat())
                    .setAdCount(1)
                    .build()

                TTAdSdk.getAdManager().createAdNative(activity).loadNativeExpressAd(
                    adSlot,
                    ExpressAdLoadListener(this, activity, request)
                )
            } catch (t: Throwable) {
                Log.e("GroMore", "Feed ad load exception: ${t.message}", t)
                synchronized(this) { state = State.IDLE }
                emitToJs("loadFailed", null)
            }
        }
    }

    /** 释放资源 */
    fun release() {
        // Forces IDLE from any state without changing loadCount, so a render still in flight sees
        // a state other than LOADING and drops its result.
        Log.d("GroMore", "FeedAd release() called, state=$state")
        synchronized(this) { state = State.IDLE }
        adView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        adView = null
        try { expressAd?.destroy() } catch (_: Throwable) {}
        expressAd = null
        width = 0f; height = 0f
    }

    /** 重置到空闲状态（仅在 READY 时生效） */
    fun reset() {
        // Has no effect during LOADING or IDLE; only a shown ad is torn down here.
        synchronized(this) {
            if (state != State.READY) return
            state = State.IDLE
        }
        adView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        adView = null
        try { expressAd?.destroy() } catch (_: Throwable) {}
        expressAd = null
        width = 0f; height = 0f
    }

    // ── 内部状态 ──
    private enum class State { IDLE, LOADING, READY }

    // ── 加载监听器 ──
    private class ExpressAdLoadListener(
        private val handler: FeedExpressAdHandler,
        private val activity: Activity,
        private val request: Int
    ) : TTAdNative.NativeExpressAdListener {

        override fun onError(code: Int, message: String?) {
            Log.e("GroMore", "Feed ad onError: code=$code, msg=$message")
            // A stale error, meaning one whose request is no longer the latest loadCount, is
            // logged but does not touch the state.
            if (request != handler.loadCount) return
            synchronized(handler) { handler.state = State.IDLE }
            handler.emitToJs("loadFailed", null)
        }

        override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
            // Released while loading, or answering a request made before a release: the late answer
            // is destroyed, not taken.
            if (handler.state != State.LOADING || request != handler.loadCount) { ads?.forEach { it.destroy() }; return }
            // A null or empty ad list counts as a failed load.
            val ad = ads?.firstOrNull() ?: run {
                synchronized(handler) { handler.state = State.IDLE }
                handler.emitToJs("loadFailed", null)
                return
            }

            // Stored before render() so that the reflection fallback in onRenderSuccess has an ad
            // to query.
            handler.expressAd = ad

            // 视频广告监听
            try {
                ad.setVideoAdListener(VideoAdListener(handler))
            } catch (t: Throwable) {
                Log.w("GroMore", "Feed setVideoAdListener failed: ${t.message}")
            }

            // The interaction listener carries the same request token, because render results
            // arrive through it.
            ad.setExpressInteractionListener(InteractionListener(handler, request))
            try {
                ad.setDislikeCallback(activity, DislikeListener(handler))
            } catch (t: Throwable) {
                Log.w("GroMore", "Feed ad setDislikeCallback failed: ${t.message}")
            }

            // Success or failure comes back later through InteractionListener, and the state stays
            // LOADING until then.
            ad.render()
        }
    }

    // ── 视频广告监听器 ──
    private class VideoAdListener(
        private val handler: FeedExpressAdHandler
    ) : TTNativeExpressAd.ExpressVideoAdListener {
        /**
         * Each callback is wrapped in its own try, so an exception from it cannot reach the SDK.
         */
        override fun onVideoLoad() {
            for (cb in handler.videoLoadCallbacks) {
                try { cb() } catch (_: Throwable) {}
            }
        }
        override fun onVideoError(code: Int, extra: Int) {
            Log.w("GroMore", "Feed video onVideoError code=$code extra=$extra")
        }
        override fun onVideoAdStartPlay() {}
        override fun onVideoAdPaused() {}
        override fun onVideoAdContinuePlay() {}
        override fun onProgressUpdate(cur: Long, dur: Long) {}
        override fun onVideoAdComplete() {}
        override fun onClickRetry() {}
    }

    // ── 交互监听器 ──
    private class InteractionListener(
        private val handler: FeedExpressAdHandler,
        private val request: Int
    ) : TTNativeExpressAd.ExpressAdInteractionListener {
        /**
         * Click and show events are forwarded without checking the request token.
         */
        override fun onAdClicked(view: View?, type: Int) {
            handler.emitToJs("click", null)
        }

        override fun onAdShow(view: View?, type: Int) {
            handler.emitToJs("show", null)
        }

        override fun onRenderFail(view: View?, message: String?, code: Int) {
            Log.e("GroMore", "Feed ad onRenderFail: code=$code, msg=$message")
            if (request != handler.loadCount) return
            synchronized(handler) { handler.state = State.IDLE }
            handler.emitToJs("renderFailed", null)
        }

        override fun onRenderSuccess(view: View?, adWidth: Float, adHeight: Float) {
            // Released while rendering (release already destroyed the ad): stays released, also when
            // a new load has started since.
            if (handler.state != State.LOADING || request != handler.loadCount) return
            // 回调的 view 为 null 时，通过反射调用 getExpressAdView() 获取。
            var resolved = view
            // When the SDK gives no view, getExpressAdView is called by reflection on the stored
            // ad; any failure leaves resolved null, and the ad still goes READY, but isReady()
            // reports false.
            if (resolved == null) {
                try {
                    val getExpressAdView = handler.expressAd?.javaClass
                        ?.getMethod("getExpressAdView")
                    resolved = getExpressAdView?.invoke(handler.expressAd) as? View
                } catch (_: Throwable) {}
            }
            Log.i("GroMore", "Feed ad onRenderSuccess: ${adWidth}x$adHeight, cbViewNull=${view == null}, resolvedNull=${resolved == null}")
            handler.width = adWidth
            handler.height = adHeight
            handler.adView = resolved
            // Size and view are written before READY is set, so a reader that sees READY also
            // finds them filled in.
            synchronized(handler) { handler.state = State.READY }
            handler.emitToJs("renderSuccess", null)
        }
    }

    // ── 不喜欢回调 ──
    private class DislikeListener(
        private val handler: FeedExpressAdHandler
    ) : TTAdDislike.DislikeInteractionCallback {
        override fun onShow() {}
        /**
         * Runs the registered dislike callback; the handler does not remove or destroy the ad
         * itself, so the caller has to do that.
         */
        override fun onSelected(position: Int, value: String?, enforce: Boolean) {
            Log.i("GroMore", "Feed ad Dislike onSelected: type=$position reason=$value")
            for (cb in handler.dislikeCallbacks) {
                try { cb() } catch (_: Throwable) {}
            }
        }
        override fun onCancel() {}
    }
}
