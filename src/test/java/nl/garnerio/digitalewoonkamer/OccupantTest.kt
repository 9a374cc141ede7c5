/*
 * Tests the occupant side. First, set-up writes the location, room and occupant documents, marks
 * prefs initialized, subscribes to calls and mails an invite. A second test shows that set-up
 * still completes when the invite and the subscription both fail. The last test checks that the
 * family list is filled from Firestore, then calls a family member and calls the family through
 * the notification function. The Firestore documents map and the log serve as the results for
 * every assertion.
 */
package nl.garnerio.digitalewoonkamer

import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import nl.garnerio.digitalewoonkamer.ui.MainFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OccupantTest {
    /**
     * This is the in-process Firestore store, keyed by full document path.
     */
    private val documents = FirebaseFirestore.getInstance().documents

    /**
     * Checks whether any log line so far contains the text. The log keeps growing for the whole
     * test, so earlier lines also count.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }

    @Test
    fun occupantSetsUpTheLivingRoom() {
        // With no stored location, set-up writes under the location named at the first assertion
        // below.
        prefs.nursingLocation = ""
        val activity = launchMain(occupant = true, room = "room-setup", initialized = false).get()
        activity.findViewById<EditText>(R.id.occupantName).setText("Oma & Opa")
        activity.findViewById<EditText>(R.id.emailInvite).setText("family@example.org")
        activity.findViewById<Button>(R.id.btn_finalize).performClick()
        idle()

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Set-up writes a three-level hierarchy: location, then room (keyed by room key), then
        // occupants (keyed by uid).
        assertEquals("The Asylum", documents["locations/The Asylum"]!!["name"])
        assertEquals("room-setup", documents["locations/The Asylum/rooms/room-setup"]!!["key"])
        val occupant = documents["locations/The Asylum/rooms/room-setup/occupants/$uid"]!!
        assertEquals("Oma & Opa", occupant["name"])
        // mainOccupant set to true marks the device's own user as the room's occupant.
        assertEquals(true, occupant["mainOccupant"])
        assertTrue(prefs.initialized)
        assertTrue(logged("Subscribed successfully!"))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MainFragment)

        // The invite mail is read back from the FirebaseAuth log line, as in FamilyTest.
        val invite = Uri.parse(ShadowLog.getLogsForTag("FirebaseAuth").last().msg.substringAfter(": "))
        assertEquals("room-setup", invite.getQueryParameter("key"))
        assertEquals("Oma & Opa", invite.getQueryParameter("name"))
        assertEquals("The Asylum", invite.getQueryParameter("location"))
    }

    @Test
    fun setUpWithoutInviteAddressOrTopicStillSetsUpTheRoom() {
        // This room key contains spaces and no invite address is typed in. Both the invite and the
        // call subscription fail here, yet set-up still completes.
        val activity = launchMain(occupant = true, room = "room without invite", initialized = false).get()
        activity.findViewById<EditText>(R.id.occupantName).setText("Oma")
        activity.findViewById<Button>(R.id.btn_finalize).performClick()
        idle()
        assertTrue(logged("Failed to send invite"))
        assertTrue(prefs.initialized)
        assertTrue(logged("Subscribing to calls failed"))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MainFragment)
    }

    @Test
    fun occupantSeesTheFamilyAndCallsThem() {
        prefs.nursingLocation = "Home"
        prefs.occupantName = "Oma"
        prefs.fcmToken = "token-oma"
        // Three occupants are stored. Only the two non-main ones, m1 and m2, may appear, and in
        // name order, not document-id order.
        val occupants = FirebaseFirestore.getInstance().collection("locations/Home/rooms/room-family/occupants")
        occupants.document("m1").set(mapOf("name" to "Bea", "mainOccupant" to false))
        occupants.document("o").set(mapOf("name" to "Oma", "mainOccupant" to true))
        occupants.document("m2").set(mapOf("name" to "Anna", "mainOccupant" to false))
        val activity = launchMain(occupant = true, room = "room-family", initialized = true).get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        fun rows() = (0 until list.childCount).map { list.getChildAt(it).findViewById<Button>(R.id.call_button) }
        assertEquals(listOf("Anna", "Bea"), rows().map { it.text.toString() })
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container)!!
        // Signing in again must not add the same rows a second time.
        ViewModelProvider(fragment).get(LivingRoomViewModel::class.java).signedIn.value = true
        idle()
        assertEquals(listOf("Anna", "Bea"), rows().map { it.text.toString() })

        // The new document with id m0 arrives through the live listener and is placed by name
        // after the existing two, not first by id.
        occupants.document("m0").set(mapOf("name" to "Carl", "mainOccupant" to false))
        idle()
        assertEquals(listOf("Anna", "Bea", "Carl"), rows().map { it.text.toString() })

        // Row 1 is the second name in the sorted list, and the click only shows a snackbar naming
        // them.
        rows()[1].performClick()
        idle()
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Here we would call Bea!", snackbar.text.toString())

        val request = NotificationFunction.request { activity.findViewById<Button>(R.id.btn_join).performClick() }!!
        assertTrue(request.startsWith("POST /sendNotification "))
        val body = JSONObject(request.substringAfter("/sendNotification "))
        // The occupant's call request carries action "call", the device's own token and the room
        // key, from which other devices can tell it is not their own call.
        assertEquals("call", body["action"])
        assertEquals("token-oma", body["token"])
        assertEquals("room-family", body["roomKey"])
        assertEquals("Oma", body["occupantName"])
        assertEquals("Conference room-family on https://meet.example\nOma", conferenceShown(shadowOf(activity).nextStartedActivity))

        // A call without network leaves the next call's request unharmed.
        NotificationFunction.unreachable.set(true)
        activity.findViewById<Button>(R.id.btn_join).performClick()
        // The cleared flag shows the failing request was attempted, and then the test waits for it
        // to finish.
        while (NotificationFunction.unreachable.get()) Thread.sleep(10)
        Thread.sleep(500) // for the failed request to end
        // The following click still reaches the server, so the failure left later requests
        // unaffected.
        assertTrue(NotificationFunction.request { activity.findViewById<Button>(R.id.btn_join).performClick() }!!.startsWith("POST "))
    }
}
