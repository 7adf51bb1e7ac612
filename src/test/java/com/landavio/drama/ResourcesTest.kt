/*
 * Checks that the app's resource table matches the generated R: two ids equal fixed values, and
 * drawableSlot1 loads through the application's resources with an intrinsic width of 32.
 */
package com.landavio.drama

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun emojiSlotLoadsThroughTheAppResources() {
        assertEquals(0x7f080084, R.drawable.drawableSlot1)
        assertEquals(0x7f14000e, R.style.appTheme)
        val drawable = RuntimeEnvironment.getApplication().getDrawable(R.drawable.drawableSlot1)
        assertNotNull(drawable)
        assertEquals(32, drawable!!.intrinsicWidth)
    }
}
