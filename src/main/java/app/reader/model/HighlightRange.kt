package app.reader.model

/** A text range to highlight within a paragraph */
data class HighlightRange(
    val paragraphIndex: Int,
    val startOffset: Int,
    val endOffset: Int,
    val type: String,
    val dashed: Boolean,
    val hasNoteMarker: Boolean
)
