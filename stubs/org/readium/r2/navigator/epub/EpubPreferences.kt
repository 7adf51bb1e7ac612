// Stand-in for Readium's EpubPreferences: the reading settings submitted to the EPUB navigator.
package org.readium.r2.navigator.epub

import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.Theme

data class EpubPreferences(
  val fontSize: Double? = null,
  val lineHeight: Double? = null,
  val scroll: Boolean? = null,
  val theme: Theme? = null,
  val backgroundColor: Color? = null,
)
