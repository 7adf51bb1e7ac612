package app.reader.model

/** Scroll position anchor */
data class ScrollAnchor(
    val chapterOffset: Int,
    val paragraphIndex: Int,
    val charOffset: Int,
    val residual: Float
)
