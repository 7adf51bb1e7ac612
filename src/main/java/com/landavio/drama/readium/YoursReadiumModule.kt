/*
 * Reports and sets screen brightness for React Native JavaScript as a value from 0 to 1. Reading
 * prefers the current activity window's own brightness and falls back to the system setting scaled
 * from 0–255. Writing changes the window attributes on the UI thread, and a negative value hands
 * control back to the system.
 */
package com.landavio.drama.readium

import android.provider.Settings
import android.view.Window
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class YoursReadiumModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getConstants(): Map<String, Any>? = null

    override fun getName(): String = NAME

    @ReactMethod
    fun getScreenBrightness(promise: Promise) {
        try {
            val window: Window? = currentActivity?.window
            val params = window?.attributes
            var brightness = params?.screenBrightness ?: -1f
            // A negative window brightness means the system setting is in effect
            if (!(brightness >= 0f)) {
                brightness = systemBrightnessNormalized()
            }
            promise.resolve(brightness.coerceIn(0f, 1f).toDouble())
        } catch (e: Exception) {
            promise.reject("brightness_get_error", e)
        }
    }

    @ReactMethod
    fun setScreenBrightness(brightness: Double, promise: Promise) {
        try {
            val activity = currentActivity
            if (activity == null) {
                promise.reject("no_activity", "Activity is null")
                return
            }
            val window = activity.window
            val value = brightness.toFloat()
            // Window attributes are changed on the UI thread, and the promise resolves only after
            // the change, so an awaiting caller sees it applied.
            activity.runOnUiThread {
                val params = window.attributes
                // Negative values restore the system default brightness
                params.screenBrightness = if (value < 0f) -1f else value.coerceIn(0f, 1f)
                window.attributes = params
                // Echoes the clamped request, e.g. 1.4 resolves 1.0 and -0.3 resolves -1.0.
                promise.resolve(if (value < 0f) -1.0 else brightness.coerceIn(0.0, 1.0))
            }
        } catch (e: Exception) {
            promise.reject("brightness_set_error", e)
        }
    }

    private fun systemBrightnessNormalized(): Float {
        return try {
            val raw = Settings.System.getInt(
                reactContext.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
            )
            (raw.toFloat() / 255f).coerceIn(0f, 1f)
        } catch (_: Exception) {
            // If the setting cannot be read, the midpoint is reported.
            0.5f
        }
    }

    companion object {
        const val NAME = "YoursReadiumModule"
    }
}
