package com.landavio.drama.gromore

import android.content.Context
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * Initialises the ad SDK once with the application context. Called before every load, from the
 * native-modules and UI threads; only the first call initialises.
 */
object AdSdkInitializer {
    @Volatile private var initialized = false

    fun initialize(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            TTAdSdk.init(context.applicationContext)
            initialized = true
        }
    }
}
