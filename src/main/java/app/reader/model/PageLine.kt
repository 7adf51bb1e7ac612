package app.reader.model

import android.text.StaticLayout

/**
 * A single line placed on a page with calculated y offset.
 */
data class PageLine(
    val layout: StaticLayout,
    val lineIndex: Int,
    val paragraphIndex: Int,
    val isTitle: Boolean,
    val yOffset: Float,
    val chapterOffset: Int = 0,
    val isAdSpacer: Boolean = false
)
