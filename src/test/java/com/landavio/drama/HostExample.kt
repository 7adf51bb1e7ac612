package com.landavio.drama

import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.landavio.drama.gromore.GroMoreModule
import com.landavio.drama.reader.ad.BannerAdViewManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * The start, run by the README's start command: does React Native's part (builds the app and an
 * Activity, loads MainApplication's packages, mounts each view, sets props, sends commands) and
 * prints the events that come back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val host = ReactTestHost()
    println("view managers: ${host.managers.keys}")
    println("native modules: ${host.modules.keys}")

    val composer = host.mount<View>("TextEmojiComposerView", 11,
      "value" to "hi [emoji:fire]", "placeholder" to "Say something", "editable" to true)
    val composerManager = host.manager<View>("TextEmojiComposerView")
    composerManager.dispatchCommand(composer, 3, JavaOnlyArray.of("[emoji:heart]!"))
    composerManager.dispatchCommand(composer, "deleteBackward", null)
    composerManager.dispatchCommand(composer, "focusInput", null)
    shadowOf(Looper.getMainLooper()).idle()

    val groMore = host.modules.getValue("GroMore") as GroMoreModule
    val load = PromiseImpl().also { groMore.loadRewardVideoAd(JavaOnlyMap.of("slotId", "demo", "rewardAmount", "50"), it) }
    shadowOf(Looper.getMainLooper()).idle()
    val ready = PromiseImpl().also { groMore.isRewardVideoAdReady(it) }
    val show = PromiseImpl().also { groMore.showRewardVideoAd(it) }
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
    println("load -> ${load.value}, ready -> ${ready.value}, show -> ${show.value}")

    // BannerAdView is ReaderPackage's; run through its manager until that package compiles.
    val bannerManager = BannerAdViewManager()
    val banner = bannerManager.createView(12, host.themedContext)
    bannerManager.updateProperties(banner, JavaOnlyMap.of("adWidth", 320.0, "codeId", "demo-banner"))
    host.activity!!.findViewById<android.view.ViewGroup>(android.R.id.content)!!.addView(banner)
    shadowOf(Looper.getMainLooper()).idle()
    val book = mapOf("title" to "Book", "chapters" to listOf(mapOf("title" to "第一章", "content" to "Hello\n\nWorld")))
    val reader = host.mount<View>("YoursWebViewNative", 21, "theme" to 2, "epubData" to book)
    host.manager<View>("YoursWebViewNative").dispatchCommand(reader, 6, null)
    val epub = host.mount<View>("YoursReadiumView", 31, "isNightMode" to true, "epubData" to book)
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    host.manager<View>("YoursReadiumView").dispatchCommand(epub, 12, null)
    val brightness = com.facebook.react.bridge.PromiseImpl()
    (host.modules.getValue("YoursReadiumModule") as com.landavio.drama.readium.YoursReadiumModule).setScreenBrightness(0.6, brightness)
    println("brightness set: ${brightness.value}")

    host.events.forEach { println("event ${it.name} tag=${it.tag}: ${it.data}") }
  }
}
