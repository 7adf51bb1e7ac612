/*
 * Holds the five colors of a reading theme. forPreset builds one of three fixed palettes by key,
 * and withBackground swaps in a custom background while isDark picks readable text for it.
 */
package app.reader.model

import android.graphics.Color

/** Immersive theme palette */
data class ThemePalette(
    val bgColor: Int,
    val textColor: Int,
    val indicatorColor: Int,
    val bubbleBgColor: Int,
    val bubbleTextColor: Int
) {
    fun withBackground(bg: Int): ThemePalette {
        // Only the background and text change; indicator and bubble colors are kept from the
        // current palette.
        return this.copy(bgColor = bg, textColor = if (isDark(bg)) lightText else darkText)
    }

    companion object {
        private val lightText = Color.parseColor("#E6E6E6")
        private val darkText = Color.parseColor("#2B2B2B")

        fun isDark(color: Int): Boolean {
            val r = Color.red(color) / 255.0
            val g = Color.green(color) / 255.0
            val b = Color.blue(color) / 255.0
            // Weighted luminance from 0 to 1: the night background #1A1A1A gives about 0.10, so it
            // is dark and gets light text, while #F5F1E8 gives about 0.95 and gets dark text.
            val lum = 0.299 * r + 0.587 * g + 0.114 * b
            return lum < 0.4
        }

        /**
         * Any key other than "night" or "eye" falls through to the light default palette.
         */
        fun forPreset(key: String): ThemePalette = when (key) {
            "night" -> ThemePalette(
                bgColor = Color.parseColor("#1A1A1A"),
                textColor = Color.parseColor("#9D9D9D"),
                indicatorColor = Color.parseColor("#6E6E6E"),
                bubbleBgColor = Color.parseColor("#3A3A3A"),
                bubbleTextColor = Color.parseColor("#D4D4D4")
            )
            "eye" -> ThemePalette(
                bgColor = Color.parseColor("#C7EDCC"),
                textColor = Color.parseColor("#3E4A3F"),
                indicatorColor = Color.parseColor("#7A8A7C"),
                bubbleBgColor = Color.parseColor("#A8D5AE"),
                bubbleTextColor = Color.parseColor("#2E3A2F")
            )
            else -> ThemePalette(
                bgColor = Color.parseColor("#F5F1E8"),
                textColor = Color.parseColor("#2B2B2B"),
                indicatorColor = Color.parseColor("#8A8378"),
                bubbleBgColor = Color.parseColor("#F5E9D7"),
                bubbleTextColor = Color.parseColor("#5A3C2B")
            )
        }
    }
}
