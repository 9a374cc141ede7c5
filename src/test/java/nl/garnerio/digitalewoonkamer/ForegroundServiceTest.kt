/*
 * Tests the foreground service and the ways an incoming-call notification is cancelled. ring()
 * delivers a call message from another device's token and returns the ringing notification with id
 * 42. The service keeps its own notification under id 1. The first test checks that notification,
 * then cancels a ring first through its Decline action and then through a "cancel_call" intent
 * sent to MainActivity. The second test checks that dismissing the not-set-up screen stops the
 * service and closes the activity.
 */
package nl.garnerio.digitalewoonkamer

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import com.google.firebase.messaging.RemoteMessage
import nl.garnerio.digitalewoonkamer.services.IncomingMessageService
import nl.garnerio.digitalewoonkamer.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One shadow of the app's NotificationManager is kept so that every check reads the same
     * posted notifications.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * prefs.fcmToken is set to a different token than the message's, so the message counts as
     * another device's call and rings.
     */
    private fun ring(): Notification {
        prefs.fcmToken = "token-me"
        Robolectric.setupService(IncomingMessageService::class.java)
            .onMessageReceived(RemoteMessage(null, mapOf("roomKey" to "room", "occupantName" to "Oma", "token" to "token-other")))
        return notifications.getNotification(42)
    }

    @Test
    fun serviceShowsItsNotificationAndDeclineCancelsTheCall() {
        // create() then startCommand(flags 0, startId 1) runs onStartCommand, which puts the
        // service in the foreground.
        val service = Robolectric.buildService(ForegroundService::class.java).create().startCommand(0, 1).get()
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        val own = shadowOf(service).lastForegroundNotification
        assertEquals("Digital Living Room", own.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the service's notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(own.contentIntent).savedIntent.component!!.className)

        // Sending the Decline PendingIntent broadcasts "cancel_call". After idle delivers it, only
        // the ring is gone, and the service's own notification stays.
        ring().actions.single().actionIntent.send()
        idle()
        assertNull(notifications.getNotification(42))
        assertNotNull(notifications.getNotification(1))

        ring()
        // The same action delivered as a new intent to a running MainActivity also cancels the
        // ring.
        launchMain(occupant = true, room = "room", initialized = true).newIntent(Intent("cancel_call"))
        assertNull(notifications.getNotification(42))
    }

    @Test
    fun dismissOnTheNotSetUpScreenStopsTheServiceAndCloses() {
        val activity = launchMain(occupant = false, room = "room", initialized = false).get()
        activity.findViewById<Button>(R.id.btn_dismiss_not_initialized).performClick()
        // Dismiss stops ForegroundService through the app context, which Robolectric records as
        // the next stopped service.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
