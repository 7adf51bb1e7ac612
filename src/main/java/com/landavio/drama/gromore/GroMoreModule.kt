/*
 * Exposes rewarded-video ads to React Native JS through promise-based methods and one device event
 * stream. The load and show methods first need a current Activity, then hand off to a
 * RewardVideoController that is built on first use and reports its ad lifecycle back through
 * sendAdEvent. Promises only say whether a call was started, while results such as loadSuccess,
 * close or reward state arrive later as onGroMoreAdEvent events. The splash methods report not
 * ready or not supported.
 */
package com.landavio.drama.gromore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class GroMoreModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created on first use, and given sendAdEvent as its callback, so every controller event goes
     * out through the same emitter.
     */
    private val rewardController: RewardVideoController by lazy {
        RewardVideoController(
            mainHandler = mainHandler,
            sendEvent = ::sendAdEvent
        )
    }

    companion object {
        // 广告事件统一通过该事件名发往 JS
        const val MODULE_NAME = "GroMore"
        const val EVENT_NAME = "onGroMoreAdEvent"
        private const val TAG = "GroMore"
    }

    override fun getName(): String = MODULE_NAME

    /**
     * These do nothing, so that a JS NativeEventEmitter can subscribe; events are emitted whether
     * or not any listener exists.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    private fun ensureSdkReady() {
        AdSdkInitializer.initialize(reactContext.applicationContext)
    }

    /**
     * Each payload has the shape {adType, event, data}, and a null data becomes an empty map. For
     * example, the controller's close event arrives as adType "rewardVideo", event "close". An
     * event is dropped with a warning when there is no active React instance.
     */
    internal fun sendAdEvent(adType: String, event: String, data: WritableMap?) {
        val payload: WritableMap = Arguments.createMap().apply {
            putString("adType", adType)
            putString("event", event)
            putMap("data", data ?: Arguments.createMap())
        }
        Log.i(TAG, "$adType.$event")
        if (reactContext.hasActiveReactInstance()) {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NAME, payload)
        } else {
            Log.w(TAG, "ReactContext is not active, skip emit $adType.$event")
        }
    }

    @ReactMethod
    fun isRewardVideoAdReady(promise: Promise) {
        // This is false between the start of a load and the cached callback, and again after a
        // close.
        promise.resolve(rewardController.isRewardVideoReady())
    }

    @ReactMethod
    fun loadRewardVideoAd(options: ReadableMap?, promise: Promise) {
        ensureSdkReady()
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "当前没有可用的 Activity，无法加载激励视频")
            return
        }

        // An option missing, null or empty falls back to the default slot literal below.
        var slotId = options.getStringOrNull("slotId")
        if (slotId == null) {
            // 未传入时使用默认广告位
            slotId = "YOUR_REWARD_VIDEO_SLOT_ID".trim().takeIf { it.isNotEmpty() }
        }
        if (slotId.isNullOrEmpty()) {
            promise.reject("INVALID_SLOT_ID", "未配置激励视频广告位 ID，请检查 .env 中的 EXPO_PUBLIC_GROMORE_REWARD_VIDEO_SLOT_ID")
            return
        }

        val userId = options.getStringOrNull("userId") ?: "default_user"
        val rewardName = options.getStringOrNull("rewardName") ?: "goldCoin"
        // A string value such as "50" is parsed to 50, and anything unparsable gives 100.
        val rewardAmount = options.getIntOrDefault("rewardAmount", 100)
        Log.i(TAG, "loadRewardVideoAd slotId=$slotId, userId=$userId, rewardName=$rewardName, rewardAmount=$rewardAmount")

        rewardController.loadRewardVideo(
            activity = activity,
            slotId = slotId,
            userId = userId,
            rewardName = rewardName,
            rewardAmount = rewardAmount
        )

        // This resolves as soon as the load is queued. A load success or failure arrives later as
        // an event.
        promise.resolve(Arguments.createMap().apply {
            putBoolean("success", true)
            putString("message", "广告加载中")
        })
    }

    @ReactMethod
    fun showRewardVideoAd(promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "当前没有可用的 Activity，无法展示激励视频")
            return
        }
        // The controller settles the promise on the main thread and rejects NOT_READY when no
        // cached ad exists.
        rewardController.showRewardVideo(activity, promise)
    }

    @ReactMethod
    fun isSplashAdReady(promise: Promise) {
        promise.resolve(false)
    }

    @ReactMethod
    fun loadSplashAd(slotId: String?, appId: String?, promise: Promise) {
        promise.reject("NOT_SUPPORTED", "Android 端尚未实现开屏广告，请先使用激励视频")
    }

    @ReactMethod
    fun showSplashAd(promise: Promise) {
        promise.reject("NOT_SUPPORTED", "Android 端尚未实现开屏广告")
    }
}
