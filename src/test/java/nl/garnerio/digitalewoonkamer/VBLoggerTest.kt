/*
 * Tests that VBLogger writes each level to logcat at the matching priority, under the tag
 * "VBLogger" with the message "<tag> - <message>". It also checks that turning debug logging off
 * drops only debug lines. The order matters: debug logging is switched back on, and reset() is
 * called, before the last message, and that message must again be logged at DEBUG.
 */
package nl.garnerio.digitalewoonkamer

import android.util.Log
import nl.garnerio.digitalewoonkamer.utils.VBLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VBLoggerTest {
    /**
     * Returns the priorities of the VBLogger log lines for one message. An empty list means the
     * message was dropped.
     */
    private fun levels(msg: String) = ShadowLog.getLogsForTag("VBLogger").filter { it.msg == "Test - $msg" }.map { it.type }

    @Test
    fun levelsReachLogcatDebugCanBeSilencedAndResetReloads() {
        VBLogger.debug("Test", "one")
        VBLogger.info("Test", "two")
        VBLogger.warn("Test", "three")
        VBLogger.error("Test", "four")
        assertEquals(listOf(Log.DEBUG), levels("one"))
        assertEquals(listOf(Log.INFO), levels("two"))
        assertEquals(listOf(Log.WARN), levels("three"))
        assertEquals(listOf(Log.ERROR), levels("four"))

        VBLogger.setDebugLogging(false)
        VBLogger.debug("Test", "five")
        VBLogger.info("Test", "six")
        // Debug logging is re-enabled before the assertions so that later tests start with it on.
        VBLogger.setDebugLogging(true)
        assertEquals(emptyList<Int>(), levels("five"))
        assertEquals(listOf(Log.INFO), levels("six"))

        // After reset(), debug messages are still written.
        VBLogger.reset()
        VBLogger.debug("Test", "seven")
        assertEquals(listOf(Log.DEBUG), levels("seven"))
    }
}
