package com.landavio.drama.readium

/**
 * The predicate is true only for decorations whose id equals id exactly, with case-sensitive
 * string equality.
 */
internal class RemoveAnnotationFilter(private val id: String) : (YoursWebView.YrDecoration) -> Boolean {
  override fun invoke(decoration: YoursWebView.YrDecoration) = decoration.id == id
}
