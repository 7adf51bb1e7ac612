/*
 * Exposes a native text-and-emoji composer view to React Native under the name
 * "TextEmojiComposerView", creating one TextEmojiComposerView per instance and passing each JS
 * prop to the matching view setter. It declares one direct event, onChangeText, and four
 * imperative commands. A command can arrive by string name or by integer id, and both
 * receiveCommand overloads run the same view actions.
 */
package com.landavio.drama.composer

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class TextEmojiComposerViewManager : SimpleViewManager<TextEmojiComposerView>() {
  override fun getName(): String = VIEW_NAME

  override fun createViewInstance(reactContext: ThemedReactContext): TextEmojiComposerView {
    return TextEmojiComposerView(reactContext)
  }

  /**
   * Declares onChangeText as a direct event whose registrationName is the same string, so JS
   * receives it through a prop with that name.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    return mutableMapOf(EVENT_CHANGE_TEXT to mapOf("registrationName" to EVENT_CHANGE_TEXT))
  }

  /**
   * Maps each command name to the integer id that the Int overload of receiveCommand switches on;
   * the two tables must stay in step.
   */
  override fun getCommandsMap(): MutableMap<String, Int> = mutableMapOf(
    COMMAND_FOCUS_INPUT to COMMAND_ID_FOCUS_INPUT,
    COMMAND_BLUR_INPUT to COMMAND_ID_BLUR_INPUT,
    COMMAND_INSERT_TEXT to COMMAND_ID_INSERT_TEXT,
    COMMAND_DELETE_BACKWARD to COMMAND_ID_DELETE_BACKWARD
  )

  @ReactProp(name = "value")
  fun setValue(view: TextEmojiComposerView, value: String?) {
    // A null prop, such as one removed on the JS side, becomes an empty string, so the view never
    // receives null.
    view.setValue(value.orEmpty())
  }

  @ReactProp(name = "placeholder")
  fun setPlaceholder(view: TextEmojiComposerView, placeholder: String?) {
    view.setPlaceholder(placeholder ?: "")
  }

  /**
   * With defaultBoolean = true, the view is set back to editable when JS leaves the prop out or
   * removes it.
   */
  @ReactProp(name = "editable", defaultBoolean = true)
  fun setEditable(view: TextEmojiComposerView, editable: Boolean) {
    view.setEditable(editable)
  }

  @ReactProp(name = "inputEnabled", defaultBoolean = true)
  fun setInputEnabled(view: TextEmojiComposerView, inputEnabled: Boolean) {
    view.setInputEnabled(inputEnabled)
  }

  @ReactProp(name = "customEmojiSpecs")
  fun setCustomEmojiSpecs(view: TextEmojiComposerView, specs: ReadableArray?) {
    view.setCustomEmojiSpecs(specs)
  }

  /**
   * Handles commands sent by name; any name not listed is ignored without error.
   */
  override fun receiveCommand(root: TextEmojiComposerView, commandId: String, args: ReadableArray?) {
    when (commandId) {
      COMMAND_FOCUS_INPUT -> root.focusInputDelayed()
      COMMAND_BLUR_INPUT -> root.hideKeyboard()
      // Only the first argument is used, and only when it is a string; an empty or null argument
      // list inserts nothing.
      COMMAND_INSERT_TEXT -> args?.takeIf { it.size() > 0 }?.getString(0)?.let(root::insertText)
      COMMAND_DELETE_BACKWARD -> root.deleteBackward()
    }
  }

  override fun receiveCommand(root: TextEmojiComposerView, commandId: Int, args: ReadableArray?) {
    when (commandId) {
      COMMAND_ID_FOCUS_INPUT -> root.focusInputDelayed()
      COMMAND_ID_BLUR_INPUT -> root.hideKeyboard()
      COMMAND_ID_INSERT_TEXT -> args?.takeIf { it.size() > 0 }?.getString(0)?.let(root::insertText)
      COMMAND_ID_DELETE_BACKWARD -> root.deleteBackward()
    }
  }

  companion object {
    const val VIEW_NAME = "TextEmojiComposerView"
    const val EVENT_CHANGE_TEXT = "onChangeText"
    const val COMMAND_FOCUS_INPUT = "focusInput"
    const val COMMAND_BLUR_INPUT = "blurInput"
    const val COMMAND_INSERT_TEXT = "insertText"
    const val COMMAND_DELETE_BACKWARD = "deleteBackward"
    const val COMMAND_ID_FOCUS_INPUT = 1
    const val COMMAND_ID_BLUR_INPUT = 2
    const val COMMAND_ID_INSERT_TEXT = 3
    const val COMMAND_ID_DELETE_BACKWARD = 4
  }
}
