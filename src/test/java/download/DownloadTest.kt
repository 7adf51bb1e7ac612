/*
 * Checks that DownloadConfig's builder parses the config JSON text into an object, and leaves it
 * null when no text is set or the text doesn't parse. It also checks that DefaultDownloadInfo
 * reads back the status, progress and resume flag it was given.
 */
package download

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class DownloadTest {
    @Test
    fun configJsonIsParsedFromTheBuilder() {
        val config = DownloadConfig.DownloadConfigBuilder()
            .setConfigJson("""{"retries":3,"wifiOnly":true}""").build()
        assertEquals(3, config.configJson.getInt("retries"))
        assertNull(DownloadConfig.DownloadConfigBuilder().build().configJson)
        assertNull(DownloadConfig.DownloadConfigBuilder().setConfigJson("not json").build().configJson)
    }

    @Test
    fun downloadInfoKeepsWhatIsSet() {
        val info = DefaultDownloadInfo()
        info.setStatus(5)
        info.setProgress(50)
        info.setSupportResume(false)
        assertEquals(5, info.status)
        assertEquals(50, info.progress)
        assertFalse(info.isResumable)
    }
}
