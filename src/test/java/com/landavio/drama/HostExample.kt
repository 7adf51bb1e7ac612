/*
 * Drives each view manager and native module the app registers the way React Native would, in one
 * Robolectric run, and prints what comes back instead of checking it. A ReactTestHost supplies the
 * managers, the modules and one list of captured events. Views are mounted with a tag and props,
 * then sent commands by number or by name. Posted work runs only when the main looper is idled, so
 * every step that posts (focus, ad load and show, chapter layout, auto-scroll) is followed by idle
 * or idleFor before its result is read. The events are printed last, so every callback from the
 * steps before is included.
 */
package com.landavio.drama

import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.landavio.drama.gromore.GroMoreModule
import com.landavio.drama.readium.YoursReadiumModule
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
    // Id 3 is the numeric form of insertText (TextEmojiComposerViewTest pairs them), so this puts
    // the token at the caret; the next two commands are sent by name instead.
    composerManager.dispatchCommand(composer, 3, JavaOnlyArray.of("[emoji:heart]!"))
    composerManager.dispatchCommand(composer, "deleteBackward", null)
    composerManager.dispatchCommand(composer, "focusInput", null)
    // Focus and the soft keyboard are posted, so the main looper is idled before the ad calls
    // start.
    shadowOf(Looper.getMainLooper()).idle()

    val groMore = host.modules.getValue("GroMore") as GroMoreModule
    // The promise resolves at once; the load itself completes only when the looper is idled on the
    // next line. rewardAmount is given as a string, which the module parses ("50" becomes 50 in
    // GroMoreModuleTest).
    val load = PromiseImpl().also { groMore.loadRewardVideoAd(JavaOnlyMap.of("slotId", "demo", "rewardAmount", "50"), it) }
    shadowOf(Looper.getMainLooper()).idle()
    // Read after the idle, so the ad is cached: ready resolves true, and show can resolve instead
    // of rejecting with NOT_READY.
    val ready = PromiseImpl().also { groMore.isRewardVideoAdReady(it) }
    val show = PromiseImpl().also { groMore.showRewardVideoAd(it) }
    // 300 ms of looper time covers the delayed close that follows willClose, which the module test
    // brings with 200 ms.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
    println("load -> ${load.value}, ready -> ${ready.value}, show -> ${show.value}")

    host.mount<View>("BannerAdView", 12, "adWidth" to 320.0, "codeId" to "demo-banner")
    shadowOf(Looper.getMainLooper()).idle()

    val book = mapOf("title" to "Book", "chapters" to listOf(mapOf("title" to "第一章", "content" to "Hello\n\nWorld")))
    val webReader = host.mount<View>("YoursWebViewNative", 21, "theme" to 2, "epubData" to book)
    host.manager<View>("YoursWebViewNative").dispatchCommand(webReader, 6, null)
    val epub = host.mount<View>("YoursReadiumView", 31, "isNightMode" to true, "epubData" to book)
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    host.manager<View>("YoursReadiumView").dispatchCommand(epub, 12, null)
    val brightness = PromiseImpl()
    (host.modules.getValue("YoursReadiumModule") as YoursReadiumModule).setScreenBrightness(0.6, brightness)
    println("brightness set: ${brightness.value}")

    // Twenty wrapping paragraphs give the chapter enough text to page through with the commands
    // below.
    val paragraphs = (1..20).map { mapOf("text" to "第${it}段。夜色渐深，城里的灯一盏盏亮起来，他沿着河岸慢慢走着，想着白天发生的事情。") }
    val nativeReader = host.mount<View>("NativeReaderView", 41, "hasNextChapter" to true,
      "chapter" to mapOf("title" to "第二章 夜行", "chapterIndex" to 1, "paragraphs" to paragraphs))
    shadowOf(Looper.getMainLooper()).idle()
    val readerManager = host.manager<View>("NativeReaderView")
    // As in AdPageTest, 1 turns to the next page, 3 with an index jumps to that page and 2 turns
    // back; the idles let each turn land first.
    readerManager.dispatchCommand(nativeReader, 1, null)
    shadowOf(Looper.getMainLooper()).idle()
    readerManager.dispatchCommand(nativeReader, 3, JavaOnlyArray.of(0))
    readerManager.dispatchCommand(nativeReader, 2, null)
    shadowOf(Looper.getMainLooper()).idle()
    host.setProps("NativeReaderView", nativeReader, "pageMode" to "scroll")
    // In scroll mode, 6 with a number starts auto-scroll and 7 stops it; one second of looper time
    // runs it in between.
    readerManager.dispatchCommand(nativeReader, 6, JavaOnlyArray.of(120.0))
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    readerManager.dispatchCommand(nativeReader, 7, null)

    // View events carry the view's tag (11, 12, 21, 31 or 41 here), while device events such as
    // the GroMore ones carry -1.
    host.events.forEach { println("event ${it.name} tag=${it.tag}: ${it.data}") }
  }
}
