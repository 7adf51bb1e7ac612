package com.landavio.drama.readium

/**
 * The predicate is true only for decorations whose id2 equals id exactly, with case-sensitive
 * string equality.
 */
internal class RemoveAnnotationFilter(private val id: String) : (YoursWebView.Decoration2) -> Boolean {
  override fun invoke(it: YoursWebView.Decoration2) = it.id2 == id
}
