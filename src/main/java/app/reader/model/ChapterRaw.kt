package app.reader.model

/**
 * Raw chapter text: title, paragraphs and author notes.
 */
data class ChapterRaw(
    val title: String,
    val paragraphs: List<String>,
    val authorNote: List<String>
)
