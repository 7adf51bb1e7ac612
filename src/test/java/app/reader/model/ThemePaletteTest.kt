/*
 * Unit tests of ThemePalette. They check isDark on colours on either side of its threshold, and
 * the text colour withBackground chooses for black and white. They also check forPreset's named
 * palettes and its fallback to day.
 */
package app.reader.model

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies android.graphics.Color, which these tests call.
 */
@RunWith(RobolectricTestRunner::class)
class ThemePaletteTest {
    @Test
    fun isDarkUsesWeightedLumaBelowPointFour() {
        assertTrue(ThemePalette.isDark(Color.BLUE))
        assertFalse(ThemePalette.isDark(Color.GREEN))
        // Grey 101 is 101/255 ≈ 0.396 and grey 103 is ≈ 0.404, so the pair sits on either side of
        // 0.4.
        assertTrue(ThemePalette.isDark(Color.rgb(101, 101, 101)))
        assertFalse(ThemePalette.isDark(Color.rgb(103, 103, 103)))
    }

    @Test
    fun withBackgroundPicksReadableTextAndKeepsTheRest() {
        val day = ThemePalette.forPreset("day")
        val dark = day.withBackground(Color.BLACK)
        assertEquals(Color.BLACK, dark.bgColor)
        assertEquals(Color.parseColor("#E6E6E6"), dark.textColor)
        // Only the background and text colour should change; the indicator colour is carried over.
        assertEquals(day.indicatorColor, dark.indicatorColor)
        assertEquals(Color.parseColor("#2B2B2B"), day.withBackground(Color.WHITE).textColor)
    }

    @Test
    fun forPresetKnowsNightAndEyeAndDefaultsToDay() {
        assertEquals(Color.parseColor("#1A1A1A"), ThemePalette.forPreset("night").bgColor)
        assertEquals(Color.parseColor("#C7EDCC"), ThemePalette.forPreset("eye").bgColor)
        assertEquals(Color.parseColor("#F5F1E8"), ThemePalette.forPreset("unknown").bgColor)
        // An empty name falls back to the same palette as "day".
        assertEquals(ThemePalette.forPreset("day"), ThemePalette.forPreset(""))
    }
}
