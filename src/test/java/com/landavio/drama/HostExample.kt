package com.landavio.drama

import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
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

    val paragraphs = (1..20).map { mapOf("text" to "第${it}段。夜色渐深，城里的灯一盏盏亮起来，他沿着河岸慢慢走着，想着白天发生的事情。") }
    val reader = host.mount<View>("NativeReaderView", 21, "hasNextChapter" to true,
      "chapter" to mapOf("title" to "第二章 夜行", "chapterIndex" to 1, "paragraphs" to paragraphs))
    shadowOf(Looper.getMainLooper()).idle()
    val readerManager = host.manager<View>("NativeReaderView")
    readerManager.dispatchCommand(reader, 1, null)
    shadowOf(Looper.getMainLooper()).idle()
    readerManager.dispatchCommand(reader, 3, JavaOnlyArray.of(0))
    readerManager.dispatchCommand(reader, 2, null)
    shadowOf(Looper.getMainLooper()).idle()
    host.setProps("NativeReaderView", reader, "pageMode" to "scroll"); readerManager.dispatchCommand(reader, 6, JavaOnlyArray.of(120.0))
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); readerManager.dispatchCommand(reader, 7, null)

    host.events.forEach { println("event ${it.name} tag=${it.tag}: ${it.data}") }
  }
}
