/*
 * Relays the same four bridge callbacks to the same React Native event names and payloads as
 * PublicationBridgeListener, but is visible only inside this file.
 */
package com.landavio.drama.readium

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

private class UrlPublicationBridgeListener(
  private val view: YoursReadiumView
) : ReadiumKotlinBridge.Listener {
  /**
   * The selection payload passes through unchanged.
   */
  override fun onSelectionChanged(payload: WritableMap) {
    emitEventFrom(view, "onSelectionChanged", payload)
  }
  override fun onProgressChanged(progress: Double, currentPage: Int, totalPages: Int) {
    // Progress values are packed into one map for onLocationChanged.
    emitEventFrom(view, "onLocationChanged", Arguments.createMap().apply {
      putDouble("progress", progress)
      putInt("currentPage", currentPage)
      putInt("totalPages", totalPages)
    })
  }
  override fun onHighlightCreated(payload: WritableMap) {
    emitEventFrom(view, "onAnnotationAdded", payload)
  }
  override fun onPublicationClosed() {
    // The map sent here always has closed set to true.
    emitEventFrom(view, "onReaderClosed", Arguments.createMap().apply { putBoolean("closed", true) })
  }
}
