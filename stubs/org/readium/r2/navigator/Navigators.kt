// Stand-in for Readium's navigator kinds: selectable (a user's selection) and decorable (decorations per group).
package org.readium.r2.navigator

import org.readium.r2.shared.publication.Locator

data class Selection(val locator: Locator)

interface SelectableNavigator {
  suspend fun currentSelection(): Selection?
  fun clearSelection()
}

data class Decoration(val id: String, val locator: Locator, val style: Style) {
  interface Style {
    data class Underline(val tint: Int) : Style
  }
}

interface DecorableNavigator {
  suspend fun applyDecorations(decorations: List<Decoration>, group: String)
}
