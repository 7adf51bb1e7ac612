package com.landavio.drama.gromore

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * 激励视频控制器，封装 TTRewardVideoAd 的加载、展示与回调上报。
 * 加载与展示都通过 mainHandler 投递到主线程执行。
 */
class RewardVideoController(
    private val mainHandler: Handler,
    private val sendEvent: (adType: String, event: String, data: WritableMap?) -> Unit
) {
    /**
     * The controller holds state for one ad at a time. A new load clears the ad; the reward flags
     * are cleared by the close of the ad shown before.
     */
    @Volatile private var rewardVideoAd: TTRewardVideoAd? = null
    /** 广告是否已加载完成 */
    @Volatile private var adReady = false
    /** 是否视频播放完毕 */
    private var videoPlayFinished = false
    /** 是否奖励验证通过 */
    private var rewardVerified = false

    /**
     * These values come from the latest load and are echoed back in the playFinish event, and in
     * the close event as they stood at onAdClose.
     */
    private var rewardName = "goldCoin"
    private var rewardAmount = 100

    // ---------- 事件上报 ----------

    private fun dispatchEvent(event: String, data: WritableMap? = null) {
        sendEvent("rewardVideo", event, data)
    }

    // ---------- 广告交互监听器 ----------

    private fun attachInteractionListener(ad: TTRewardVideoAd?) {
        ad?.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {

            override fun onAdShow() {
                Log.i(TAG, "Reward video onAdShow")
                // willVisible is always sent before show.
                dispatchEvent("willVisible")
                dispatchEvent("show")
            }

            override fun onAdVideoBarClick() {
                dispatchEvent("click")
            }

            override fun onAdClose() {
                Log.i(TAG, "Reward video onAdClose")
                // willClose is sent at once, and close follows 200 ms later on the main handler. A
                // reward callback arriving within that delay is still reflected in close. The reward
                // name and amount are taken now, so a load started on willClose leaves close as is.
                dispatchEvent("willClose")
                val name = rewardName
                val amount = rewardAmount
                // 延迟 200ms 发送 close 事件
                mainHandler.postDelayed({ sendCloseEvent(ad, name, amount) }, 200)
            }

            override fun onVideoComplete() {
                Log.i(TAG, "Reward video onVideoComplete")
                videoPlayFinished = true
                dispatchEvent("playFinish", Arguments.createMap().apply {
                    putString("rewardName", rewardName)
                    putInt("rewardAmount", rewardAmount)
                })
            }

            override fun onVideoError() {
                Log.e(TAG, "Reward video onVideoError")
                // A playback error is also reported as playFinish, with isError set.
                // videoPlayFinished stays false in this case.
                dispatchEvent("playFinish", Arguments.createMap().apply {
                    putString("error", "视频播放错误")
                    putBoolean("isError", true)
                })
            }

            @Deprecated("Deprecated in Java")
            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                errorCode: Int,
                errorMsg: String?
            ) {
                Log.i(TAG, "Reward video onRewardVerify: $rewardVerify")
                // Only a true result sets the flag; false never clears it. onRewardArrived sets
                // the same flag.
                if (rewardVerify) {
                    this@RewardVideoController.rewardVerified = true
                }
            }

            override fun onRewardArrived(
                isRewardValid: Boolean,
                rewardType: Int,
                extraInfo: Bundle?
            ) {
                Log.i(TAG, "Reward video onRewardArrived: $isRewardValid, $rewardType")
                if (isRewardValid) {
                    this@RewardVideoController.rewardVerified = true
                }
            }

            override fun onSkippedVideo() {
                Log.i(TAG, "Reward video onSkippedVideo")
                dispatchEvent("skip")
            }
        })
    }

    /**
     * 发送 close 事件：
     * 播放完毕或奖励验证通过任一成立即视为已完成，随后重置状态。
     */
    private fun sendCloseEvent(closed: TTRewardVideoAd?, rewardName: String, rewardAmount: Int) {
        // Either flag counts as finished. For example, a skip after the reward is verified still
        // reports videoPlayFinished true.
        val finalFinished = videoPlayFinished || rewardVerified
        Log.i(TAG, "Sending close event, rewardVerified=$rewardVerified, videoPlayFinished=$videoPlayFinished, finalFinished=$finalFinished")
        dispatchEvent("close", Arguments.createMap().apply {
            putBoolean("rewardVerified", rewardVerified)
            putString("rewardName", rewardName)
            putInt("rewardAmount", rewardAmount)
            putBoolean("videoPlayFinished", finalFinished)
        })
        // 重置状态
        // After close, isRewardVideoReady is false until a new load is cached; the ad of a load
        // started meanwhile is kept.
        if (rewardVideoAd === closed) {
            rewardVideoAd = null
            adReady = false
        }
        videoPlayFinished = false
        rewardVerified = false
    }

    // ---------- 加载监听器 ----------

    private inner class RewardVideoLoadListener : TTAdNative.RewardVideoAdListener {
        override fun onError(code: Int, message: String?) {
            Log.e(TAG, "Reward video load error: $code, $message")
            adReady = false
            rewardVideoAd = null
            dispatchEvent("loadFailed", Arguments.createMap().apply {
                putString("error", message ?: "")
                putInt("errorCode", code)
            })
        }

        /**
         * The ad is stored here, but adReady stays false. Only the cached callback below makes the
         * ad showable.
         */
        override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
            Log.i(TAG, "Reward video onRewardVideoAdLoad")
            rewardVideoAd = ad
            attachInteractionListener(ad)
            dispatchEvent("loadSuccess")
        }

        /**
         * This no-argument overload does nothing; the overload that receives the ad does the work.
         */
        override fun onRewardVideoCached() {
        }

        override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
            Log.i(TAG, "Reward video cached")
            rewardVideoAd = ad
            attachInteractionListener(ad)
            adReady = true
            dispatchEvent("downloadVideo")
        }
    }

    // ---------- 公开 API ----------

    /**
     * 开始加载激励视频广告。
     */
    fun loadRewardVideo(
        activity: Activity,
        slotId: String,
        userId: String,
        rewardName: String,
        rewardAmount: Int
    ) {
        // State is reset synchronously, before the post. isRewardVideoReady therefore returns
        // false right away, even though the load runs later. The reward flags stay with the ad
        // shown before until its close event.
        this.rewardName = rewardName
        this.rewardAmount = rewardAmount
        adReady = false
        rewardVideoAd = null

        mainHandler.post {
            loadAdWithSlot(slotId, userId, activity)
        }
    }

    /**
     * 是否已有广告可展示（已缓存）。
     */
    fun isRewardVideoReady(): Boolean = adReady && rewardVideoAd != null

    /**
     * 展示激励视频广告。
     * @param promise 仅用于展示是否发起成功，close/verify 等在回调中自动上报。
     */
    fun showRewardVideo(activity: Activity, promise: Promise) {
        mainHandler.post {
            showAdOnMainThread(promise, activity)
        }
    }

    // ---------- 内部方法 ----------

    private fun loadAdWithSlot(slotId: String, userId: String, activity: Activity) {
        val mediationSlot = MediationAdSlot.Builder()
            .setMuted(false)
            .build()
        val adSlot = AdSlot.Builder()
            .setCodeId(slotId)
            .setUserID(userId)
            .setMediationAdSlot(mediationSlot)
            .build()

        // If creating the loader fails, this is reported as loadFailed with errorCode -1 instead
        // of being thrown.
        try {
            val adNative = TTAdSdk.getAdManager().createAdNative(activity)
            adNative.loadRewardVideoAd(adSlot, RewardVideoLoadListener())
        } catch (e: Throwable) {
            Log.e(TAG, "createAdNative failed: ${e.message}", e)
            dispatchEvent("loadFailed", Arguments.createMap().apply {
                putString("error", e.message ?: "createAdNative failed")
                putInt("errorCode", -1)
            })
        }
    }

    private fun showAdOnMainThread(promise: Promise, activity: Activity) {
        val ad = rewardVideoAd
        // Readiness is checked when the posted task runs on the main thread, not when show was
        // called.
        if (ad == null || !adReady) {
            promise.reject("NOT_READY", "激励视频广告未加载完成")
            return
        }
        // Only rewardVerified is cleared for each show. videoPlayFinished keeps its value until
        // close.
        rewardVerified = false
        try {
            ad.showRewardVideoAd(activity)
            // This resolves once the show call returns without an exception. The rest of the
            // outcome arrives as events.
            promise.resolve(Arguments.createMap().apply { putBoolean("success", true) })
        } catch (e: Throwable) {
            Log.e(TAG, "showRewardVideoAd failed: ${e.message}", e)
            promise.reject("SHOW_FAILED", e.message ?: "showRewardVideoAd failed")
        }
    }

    companion object {
        private const val TAG = "GroMore"
    }
}
