/*
 * Tests how IncomingMessageService handles FCM messages and token refreshes. A call message posts
 * a full-screen ringing notification under id 42 only when the token in the message is not this
 * device's. The text depends on whether this device belongs to the occupant or to family. A new
 * token is stored in prefs and written into this user's occupant document in Firestore, under the
 * stored location and room. The same service instance is reused across messages, and
 * prefs.occupant is switched between them.
 */
package nl.garnerio.digitalewoonkamer

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import nl.garnerio.digitalewoonkamer.services.IncomingMessageService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingMessageServiceTest {
    private val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

    /**
     * Builds a call for the room-in topic, where token is the sending device's token, the one the
     * service compares with prefs.fcmToken.
     */
    private fun call(token: String) =
        RemoteMessage("/topics/room-in", mapOf("roomKey" to "room-in", "occupantName" to "Oma", "token" to token))

    @Test
    fun anotherDevicesCallRingsOursDoesNot() {
        prefs.fcmToken = "token-me"
        val service = Robolectric.setupService(IncomingMessageService::class.java)

        // On the occupant's device the caller is the family, so the text is generic.
        prefs.occupant = true
        service.onMessageReceived(call("token-other"))
        val ring = shadowOf(notifications).getNotification(42)
        assertEquals("Incoming call", ring.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your family is calling", ring.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Constants.CHANNEL_INCOMING_CALL, ring.channelId)
        assertEquals(Notification.CATEGORY_CALL, ring.category)
        // The full-screen intent opens the conference, and only the room key and the occupant name
        // on the second line are checked, leaving the server part open.
        val conference = conferenceShown(shadowOf(ring.fullScreenIntent).savedIntent)
        assertTrue(conference, conference.startsWith("Conference room-in on ") && conference.endsWith("\nOma"))
        val decline = ring.actions.single()
        assertEquals("Decline", decline.title)
        // Decline is a broadcast carrying "cancel_call", the same broadcast that
        // ForegroundServiceTest sends to cancel the ring.
        assertTrue(shadowOf(decline.actionIntent).isBroadcast)
        assertEquals("cancel_call", shadowOf(decline.actionIntent).savedIntent.action)

        // On a family device the text names the occupant instead.
        prefs.occupant = false
        service.onMessageReceived(call("token-other"))
        assertEquals("Oma is calling", shadowOf(notifications).getNotification(42).extras.getString(Notification.EXTRA_TEXT))

        // Clearing all notifications first means the null below proves the message with our own
        // token posted nothing.
        notifications.cancelAll()
        service.onMessageReceived(call("token-me"))
        assertNull(shadowOf(notifications).getNotification(42))
    }

    @Test
    fun newTokenIsKeptAndReachesOurOccupantDocument() {
        prefs.nursingLocation = "Home"
        prefs.livingRoomName = "room-token"
        // The anonymous sign-in completes at once, giving a fresh uid for the occupant document
        // path.
        val uid = FirebaseAuth.getInstance().signInAnonymously().result.user.uid
        val document = "locations/Home/rooms/room-token/occupants/$uid"
        // The document already exists with a name and an old token, so the test can see whether
        // the update keeps other fields.
        FirebaseFirestore.getInstance().document(document).set(mapOf("name" to "Jan", "fcmToken" to "token-old"))

        Robolectric.setupService(IncomingMessageService::class.java).onNewToken("token-new")
        idle()
        assertEquals("token-new", prefs.fcmToken)
        val occupant = FirebaseFirestore.getInstance().documents[document]!!
        assertEquals("token-new", occupant["fcmToken"])
        // The name survives, so the token update changes only fcmToken and does not replace the
        // document.
        assertEquals("Jan", occupant["name"])
    }
}
