package com.landavio.drama.readium

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.facebook.react.uimanager.ThemedReactContext
import org.readium.r2.navigator.SelectableNavigator

internal suspend fun YoursReadiumView.cmdCopySelection(navigator: SelectableNavigator) {
  // With no active selection, nothing is copied and the selection is not cleared.
  val sel = navigator.currentSelection() ?: return
  val text = sel.locator.text.highlight ?: ""
  val act = (context as? ThemedReactContext)?.currentActivity
  // The clipboard is written only while the view has an Activity; the selection is cleared either way.
  if (act != null) {
    val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("text", text))
  }
  navigator.clearSelection()
}
