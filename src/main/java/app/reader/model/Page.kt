package app.reader.model

/**
 * Laid-out page; all flags default false for an ordinary text page. A buffer page is not counted
 * toward the ad interval.
 */
data class Page(
    val lines: List<PageLine>,
    val isAd: Boolean = false,
    val isCover: Boolean = false,
    val isBuffer: Boolean = false
)
