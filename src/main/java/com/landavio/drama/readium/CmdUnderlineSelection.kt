/*
 * Saves the navigator's current selection as a highlight through the bridge, redraws decorations
 * when a highlight id comes back, then clears the selection.
 */
package com.landavio.drama.readium

import org.readium.r2.navigator.SelectableNavigator

internal suspend fun YoursReadiumView.cmdUnderlineSelection(
  navigator: SelectableNavigator,
  bridge: ReadiumKotlinBridge,
  colorCss: String?
) {
  val sel = navigator.currentSelection() ?: return
  // Copies each top-level key of the locator JSON into the map that addHighlight takes.
  val locMap = sel.locator.toJSON().let { j ->
    buildMap {
      j.keys().forEach { k -> put(k, j.get(k)) }
    }
  }
  val id = bridge.addHighlight(locMap, colorCss = colorCss ?: "#00D5BC")
  if (id != null) {
    applyDecorations()
  }
  navigator.clearSelection()
}
