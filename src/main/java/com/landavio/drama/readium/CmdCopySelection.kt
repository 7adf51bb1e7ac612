package com.landavio.drama.readium

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.readium.r2.navigator.SelectableNavigator

private suspend fun YoursReadiumView.cmdCopySelection(navigator: SelectableNavigator) {
  // With no active selection, nothing is copied and the selection is not cleared.
  val sel = navigator.currentSelection() ?: return
  val text = sel.locator.text.highlight ?: ""
  val act = context
  // The clipboard is written only for an Activity context; the selection is cleared either way.
  if (act is Activity) {
    val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("text", text))
  }
  navigator.clearSelection()
}
