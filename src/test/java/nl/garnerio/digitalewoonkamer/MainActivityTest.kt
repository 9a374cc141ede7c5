/*
 * Tests MainActivity's start-up. The managed restrictions are copied into prefs, ForegroundService
 * is started, and the incoming-call channel gets a doorbell sound. Restriction changes are taken
 * over while the activity is visible but not after it stops. The first screen depends on the
 * occupant role and on whether set-up is done. launchMain sets the restrictions and the
 * initialized flag before building the activity, so each case starts from known prefs.
 */
package nl.garnerio.digitalewoonkamer

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import nl.garnerio.digitalewoonkamer.ui.MainActivity
import nl.garnerio.digitalewoonkamer.ui.MainFragment
import nl.garnerio.digitalewoonkamer.ui.NotInitializedFragment
import nl.garnerio.digitalewoonkamer.ui.initialize.InitializeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the fragment currently shown in the activity's container.
     */
    private fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun restrictionsReachPrefsAtStartAndWhileVisible() {
        val controller = launchMain(occupant = true, room = "room-start", initialized = false)
        assertTrue(prefs.occupant)
        assertEquals("room-start", prefs.livingRoomName)
        assertEquals("https://meet.example", prefs.serverUrl)
        // Starting MainActivity also starts the foreground service.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(Constants.CHANNEL_INCOMING_CALL)
        assertEquals("android.resource://nl.garnerio.digitalewoonkamer/raw/doorbell", channel.sound.toString())
        // Reading the sound's URI back proves the raw doorbell resource exists and is not empty.
        assertTrue(app.contentResolver.openInputStream(channel.sound)!!.use { it.readBytes() }.isNotEmpty())

        // An unknown key is included so the test can see that it is logged, not applied.
        setRestrictions(Bundle().apply {
            putString(Constants.RESTR_LIVINGROOM_URL, "https://other.example")
            putString("restr_unknown", "x")
        })
        // The system announces restriction changes with this broadcast, and the visible activity
        // reapplies them.
        app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        idle()
        assertEquals("https://other.example", prefs.serverUrl)
        assertTrue(ShadowLog.getLogs().any { "Unknown key restr_unknown" in it.msg })

        // Once the activity is no longer visible, changes wait for the next start.
        controller.pause().stop()
        setRestrictions(Bundle().apply { putString(Constants.RESTR_LIVINGROOM_URL, "https://third.example") })
        app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        idle()
        // The third URL was not applied, because the receiver no longer runs after stop.
        assertEquals("https://other.example", prefs.serverUrl)
    }

    @Test
    fun startingScreenFollowsRoleAndSetUp() {
        // Occupant and not set up shows InitializeFragment, family and not set up shows
        // NotInitializedFragment, and family and set up shows MainFragment.
        assertTrue(screen(launchMain(occupant = true, room = "room-1", initialized = false).get()) is InitializeFragment)
        assertTrue(screen(launchMain(occupant = false, room = "room-1", initialized = false).get()) is NotInitializedFragment)
        assertTrue(screen(launchMain(occupant = false, room = "room-1", initialized = true).get()) is MainFragment)
    }
}
