/*
 * Tests TextEmojiComposerView through its manager. The value prop shows [emoji:...] tokens as
 * image spans over display characters, while onChangeText always reports the raw text with the
 * tokens restored. Each test mounts a fresh view with tag 5 and reads its EditText child directly.
 * Edits come from props, from commands sent by number or by name, or from typing into the
 * editable; lastText reads the newest onChangeText payload.
 */
package com.landavio.drama.composer

import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.facebook.react.bridge.JavaOnlyArray
import com.landavio.drama.ReactTestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextEmojiComposerViewTest {
  private val host = ReactTestHost()
  private val name = "TextEmojiComposerView"
  private val view = host.mount<TextEmojiComposerView>(name, 5)
  /**
   * The EditText is taken to be the first child; the cast fails if the view's children change
   * order.
   */
  private val editor = view.getChildAt(0) as EditText
  private val manager = host.manager<TextEmojiComposerView>(name)

  /**
   * With no args, JavaOnlyArray.of gives an empty array, which is what argument-free commands
   * receive.
   */
  private fun command(id: Any, vararg args: Any?) = manager.dispatchCommand(view, id, JavaOnlyArray.of(*args))
  private fun lastText() = host.events("onChangeText").last().let { (it.data as com.facebook.react.bridge.ReadableMap).getString("text") }
  private fun spans() = (editor.text as Spanned).let { it.getSpans(0, it.length, ImageSpan::class.java) }

  @Test
  fun valueShowsTokensAsInlineImages() {
    host.setProps(name, view, "value" to "a[emoji:fire]b")
    assertEquals(1, spans().size)
    assertEquals("a\uE00A\u200Bb", editor.text.toString())
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun placeholderEditableAndInputEnabled() {
    host.setProps(name, view, "placeholder" to "Say", "editable" to false)
    assertEquals("Say", editor.hint.toString())
    assertFalse(editor.isEnabled)
    // A non-editable field is disabled and draws its text in grey.
    assertEquals(0xFFA0A0A0.toInt(), editor.currentTextColor)
    // A null editable falls back to enabled, while inputEnabled false only turns off the soft
    // keyboard on focus; the field stays focusable.
    host.setProps(name, view, "editable" to null, "inputEnabled" to false)
    assertTrue(editor.isEnabled)
    assertFalse(editor.showSoftInputOnFocus)
    assertTrue(editor.isFocusable)
  }

  @Test
  fun customEmojiSpecsAddAndOverride() {
    host.setProps(name, view, "customEmojiSpecs" to listOf(
      mapOf("token" to "[emoji:fire]", "displayChar" to "X", "androidDrawable" to "emoji_heart"),
      mapOf("token" to "[emoji:new]", "displayChar" to "\uE100", "androidDrawable" to "novel_star"),
      mapOf("token" to "[emoji:none]", "displayChar" to "\uE101", "androidDrawable" to "no_such_drawable"),
    ), "value" to "[emoji:fire][emoji:new][emoji:none]")
    // The overriding spec changes fire's display char to X. The spec whose drawable does not exist
    // leaves its token as plain text, so there are two spans, not three.
    assertEquals("X\uE100[emoji:none]", editor.text.toString().replace("\u200B", ""))
    assertEquals(2, spans().size)
  }

  @Test
  fun commandsByIdAndNameEditAndEmit() {
    host.setProps(name, view, "value" to "ab")
    editor.setSelection(1)
    // Ids 3 and insertText insert at the caret (position 1 here). Ids 4 and deleteBackward first
    // remove the whole token before the caret ("axyz[emoji:fire]b" gives "axyzb"), then single
    // characters.
    command(3, "xyz")
    assertEquals("axyzb", lastText())
    command("insertText", "[emoji:fire]")
    assertEquals("axyz[emoji:fire]b", lastText())
    command(4)
    assertEquals("axyzb", lastText())
    command("deleteBackward")
    assertEquals("axyb", lastText())
    editor.setSelection(0, 3)
    command(4)
    assertEquals("yb", lastText())
    command(1)
    // The keyboard is shown after a delay, so 50 ms of looper time passes before the IME is
    // checked.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
    val ime = shadowOf(view.context.getSystemService(InputMethodManager::class.java))
    assertTrue(editor.isFocused && ime.isSoftInputVisible)
    command("blurInput")
    assertFalse(ime.isSoftInputVisible)
  }

  @Test
  fun typingKeepsRawTextAndCaret() {
    host.setProps(name, view, "value" to "ab")
    editor.setSelection(1)
    editor.text.insert(1, "xyz")
    assertEquals("axyzb", lastText())
    command(3, "!")
    assertEquals("axyz!b", lastText())
    // A display character typed on its own is reported as its token in the raw text.
    editor.text.insert(editor.text.length, "\uE00A")
    assertEquals("axyz!b[emoji:fire]", lastText())
  }
}
