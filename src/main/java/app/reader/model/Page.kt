package app.reader.model

/**
 * Laid-out page; both flags default false for an ordinary text page.
 */
data class Page(
    val lines: List<PageLine>,
    val isAd: Boolean = false,
    val isCover: Boolean = false
)
