/*
 * Sends the given decorations to the navigator under the bridge's annotation group, using
 * "user-annotations" when that lookup gives null.
 */
package com.landavio.drama.readium

import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.DecorableNavigator

internal suspend fun YoursReadiumView.applyAllDecorations(
  navigator: DecorableNavigator,
  decorations: List<Decoration>
) {
  navigator.applyDecorations(
    decorations = decorations,
    group = bridge?.richAnnotationGroup ?: "user-annotations"
  )
}
