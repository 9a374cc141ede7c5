/*
 * Tests the family-member side of a living room. The first test follows an e-mailed invite: the
 * link is opened in NewFamilyMember, which stores the room details, then goes through a cancelled
 * sign-in and a completed one before the membership document is written to Firestore. The second
 * test uses a family device that is already set up. It checks the call request sent to the
 * notification function, the conference that opens for that call, and the share link that "Invite
 * more" builds. Both tests share the global prefs and the singleton Firebase instances, so each
 * test sets the prefs it depends on before it starts.
 */
package nl.garnerio.digitalewoonkamer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.SignInActivity
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import nl.garnerio.digitalewoonkamer.ui.NewFamilyMember
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    @Test
    fun familyMemberJoinsThroughTheInvite() {
        // Starting from "not set up" means the assertFalse after the cancelled sign-in, and the
        // assertTrue after the real one, show only what each result wrote.
        prefs.initialized = false
        // The invite that InitializeFragment has mailed.
        val auth = FirebaseAuth.getInstance()
        // The query carries the room key, the occupant name (its %20 decodes to a space), the
        // location and the desktop flag, just as an invite from the occupant's device does.
        auth.sendSignInLinkToEmail("family@example.org", ActionCodeSettings.newBuilder()
            .setUrl("https://app.example/?key=room-join&name=Oma%20Jansen&location=Home&desktop=1").build())
        // FirebaseAuth logs "Sign-in link for <address>: <link>" instead of mailing it, so the
        // text after ": " is the invite URL with an oobCode added, which isSignInWithEmailLink
        // accepts exactly once.
        val link = ShadowLog.getLogsForTag("FirebaseAuth").last().msg.substringAfter(": ")

        // Opening the link as an ACTION_VIEW intent matches what happens when the invite is tapped
        // in a mail app.
        val activity = Robolectric.buildActivity(NewFamilyMember::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        // This runs the queued main-looper work, including the Task listeners that store the
        // link's values.
        idle()
        // Link sign-in stores its e-mail argument as the display name, so this checks which
        // address the activity signs in with, not which address was invited.
        assertEquals("someemail@domain.com", auth.currentUser!!.displayName)
        assertEquals("room-join", prefs.livingRoomName)
        assertEquals("Home", prefs.nursingLocation)
        assertEquals("Oma Jansen", prefs.occupantName)
        assertEquals("Oma Jansen", activity.findViewById<TextView>(R.id.room_name).text.toString())

        // Register starts the sign-in screen for a result, and that request is captured so the
        // test can answer it twice.
        activity.findViewById<Button>(R.id.btn_register).performClick()
        val signInIntent = shadowOf(activity).nextStartedActivityForResult.intent
        // Backing out of the sign-in writes nothing.
        shadowOf(activity).receiveResult(signInIntent, Activity.RESULT_CANCELED, null)
        idle()
        // The cancel branch is checked through its log line, since it leaves no other trace.
        assertTrue(ShadowLog.getLogs().any { "User pressed back on us!!!" in it.msg })
        assertFalse(prefs.initialized)

        // The sign-in screen's layout holds an EditText at child 0 and the sign-in Button at child
        // 1.
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, Intent(signInIntent)).setup().get()
        val form = signIn.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText("Jan")
        // The click signs in a new user with the typed name, sets RESULT_OK with a response extra,
        // and finishes.
        form.getChildAt(1).performClick()
        idle()
        // This feeds the sign-in screen's real result code and intent back to the waiting
        // activity.
        shadowOf(activity).receiveResult(signInIntent, shadowOf(signIn).resultCode, shadowOf(signIn).resultIntent)
        idle()
        // currentUser is now the user from the sign-in screen, because that sign-in replaced the
        // link user, so the path uses that uid under the location and room taken from the link.
        val member = FirebaseFirestore.getInstance().documents["locations/Home/rooms/room-join/occupants/${auth.currentUser!!.uid}"]!!
        // The member's name comes from the sign-in screen, not from the link's name parameter.
        assertEquals("Jan", member["name"])
        // A mainOccupant value of false marks a family member, as opposed to the room's occupant.
        assertEquals(false, member["mainOccupant"])
        assertTrue(prefs.initialized)
        assertEquals("Subscribed successfully!", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun familyScreenCallsTheFamilyAndInvitesMore() {
        // The ampersand checks that the name survives both JSON encoding and query-parameter
        // encoding.
        prefs.occupantName = "Oma & Opa"
        prefs.nursingLocation = "Home"
        prefs.fcmToken = "token-jan"
        // A family device (occupant = false) that is already set up opens straight onto the family
        // screen.
        val activity = launchMain(occupant = false, room = "room-fam", initialized = true).get()
        val row = activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0) as Button
        // request() clicks the row and waits up to ten seconds for the request to arrive. The JSON
        // body is whatever follows the path, and !! fails the test if no request came.
        val body = JSONObject(NotificationFunction.request { row.performClick() }!!.substringAfter("/sendNotification "))
        assertEquals("token-jan", body["token"])
        assertEquals("room-fam", body["roomKey"])
        assertEquals("Oma & Opa", body["occupantName"])
        // The conference is identified by the room key and the server URL from the restrictions,
        // with the occupant's name on a second line.
        assertEquals("Conference room-fam on https://meet.example\nOma & Opa", conferenceShown(shadowOf(activity).nextStartedActivity))

        val invite = activity.findViewById<Button>(R.id.btn_join)
        assertEquals("Invite more", invite.text.toString())
        invite.performClick()
        // The invite is shared through a chooser that wraps an ACTION_SEND intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val dynamicLink = Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("nl.garnerio.digitalewoonkamer", dynamicLink.getQueryParameter("apn"))
        // The dynamic link nests the deep link as its link parameter, and getQueryParameter
        // decodes it, so the ampersand in the name comes back intact.
        val deepLink = Uri.parse(dynamicLink.getQueryParameter("link"))
        assertEquals("room-fam", deepLink.getQueryParameter("key"))
        assertEquals("Oma & Opa", deepLink.getQueryParameter("name"))
        assertEquals("Home", deepLink.getQueryParameter("location"))
        assertEquals("1", deepLink.getQueryParameter("desktop"))
    }
}
