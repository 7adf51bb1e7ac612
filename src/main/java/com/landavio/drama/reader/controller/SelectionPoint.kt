package com.landavio.drama.reader.controller

/**
 * One end of a text selection: a paragraph index (-1 the title, -2 the author line, -3-i author-note
 * paragraph i) and a character offset into that paragraph's text.
 */
data class SelectionPoint(val paragraphIndex: Int, val charOffset: Int)
