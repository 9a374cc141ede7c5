/*
 * Shows a living-room screen in one of two modes, picked by prefs.occupant, and starts Jitsi video
 * calls from it. In occupant mode, onStart builds a Firestore-backed list of the room's non-main
 * occupants. The join button then opens a conference for the whole family while a call
 * notification is posted over HTTP on a background coroutine. Otherwise the list holds just the
 * saved room and the button shares a Firebase Dynamic Link. Jitsi defaults are set once in
 * onViewCreated, so each call only adds room-specific options; the occupant adapter is rebuilt
 * when sign-in completes and stopped in onStop.
 */
package nl.garnerio.digitalewoonkamer.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.ktx.Firebase

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import nl.garnerio.digitalewoonkamer.LivingRoom
import nl.garnerio.digitalewoonkamer.LivingRoomViewModel
import nl.garnerio.digitalewoonkamer.Occupant
import nl.garnerio.digitalewoonkamer.R
import nl.garnerio.digitalewoonkamer.prefs
import nl.garnerio.digitalewoonkamer.utils.VBLogger

import org.jitsi.meet.sdk.JitsiMeet
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.json.JSONObject

import kotlin.coroutines.CoroutineContext

class MainFragment : Fragment(), CoroutineScope {
    /**
     * Parent of every coroutine launched from this fragment; combined with the main dispatcher
     * below, a launch without its own dispatcher runs on the UI thread.
     */
    private val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    companion object {
        fun newInstance() = MainFragment()
        const val TAG = "MainFragment"
    }

    private lateinit var vm: LivingRoomViewModel
    /**
     * Set only by getOccupants, which runs only when prefs.occupant is true; reading it in the
     * other mode would throw, because the property is lateinit.
     */
    private lateinit var mAdapter: OccupantFirestoreRecyclerAdapter
    private lateinit var mDb: FirebaseFirestore

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Use the ViewModel
        vm = ViewModelProvider(this).get(LivingRoomViewModel::class.java)
        // The Firestore instance comes from the ViewModel, so getOccupants queries the same
        // database object the ViewModel holds.
        mDb = vm.db

        // Must run before any call is started, since callFamily's options leave out the server URL
        // and rely on these defaults.
        initializeJitsiMeet()

        // This listener only lasts in occupant mode; onStart runs after this and replaces it with
        // the share action otherwise.
        requireView().findViewById<Button>(R.id.btn_join).setOnClickListener {
            this.callFamily(prefs.occupantName)
        }

        vm.signedIn.observe(viewLifecycleOwner, {
            // This runs after onStart, which already built and started an occupant's adapter.
            if (it && prefs.occupant) {
                // getOccupants assigns a new adapter to mAdapter, so the old one is stopped first;
                // otherwise its Firestore listener would keep running with no reference left to
                // stop it.
                mAdapter.stopListening()
                getOccupants()
                mAdapter.startListening()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        if (prefs.occupant) {
            getOccupants()
            mAdapter.startListening()
            requireView().findViewById<Button>(R.id.btn_join).visibility = View.VISIBLE
        } else {
            // Non-occupant mode never creates mAdapter, which is why onStop checks the same flag
            // before touching it.
            getRooms()

            requireView().findViewById<Button>(R.id.btn_join).text =
                getString(R.string.btn_invite_more)

            requireView().findViewById<Button>(R.id.btn_join).setOnClickListener {
                sendShareableLink()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Same guard as in onStart: mAdapter only exists when the occupant flag is set.
        if (prefs.occupant) {
            mAdapter.stopListening()
        }
    }

    private fun getRooms() {
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
        // A single entry: the list shows only the room stored in prefs, keyed by the stored
        // occupant name.
        val rooms = mutableListOf(LivingRoom(name = prefs.livingRoomName, key = prefs.occupantName))
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = LivingRoomAdapter(
            rooms,
            clickListener = { room ->
                callFamily(room)
            }
        )
    }

    private fun getOccupants() {
        // The collection path is built from the stored location and room name, so those prefs
        // decide which occupants appear; main occupants are filtered out and the rest sorted by
        // name.
        val query: Query = mDb.collection(
            "locations/${prefs.nursingLocation}/rooms/${prefs.livingRoomName}/occupants"
        ).whereEqualTo("mainOccupant", false).orderBy("name")

        val options = FirestoreRecyclerOptions.Builder<Occupant>()
            .setQuery(query, Occupant::class.java)
            .build()

        // The adapter is built but not started; callers must call startListening for rows to
        // arrive.
        mAdapter = OccupantFirestoreRecyclerAdapter(options, clickListener = { occupant ->
            callSpecificMember(occupant)
        })

        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = mAdapter
    }

    private fun initializeJitsiMeet() {
        val serverURL: URL
        try {
            // A malformed URL is rethrown as an unchecked exception, which escapes onViewCreated
            // and stops the screen from being built.
            serverURL = URL(prefs.serverUrl)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            throw RuntimeException("Invalid server URL!")
        }

        val defaultTheme = Bundle()
        defaultTheme.putString("background", "rgb(255,0,0)")
        defaultTheme.putString("errorText", "rgb(0,255,0)")
        defaultTheme.putString("icon", "rgb(255,0,255)")
        defaultTheme.putString("text", "rgb(0,0,255)")

        val colorScheme = Bundle()
        colorScheme.putBundle("_defaultTheme", defaultTheme)

        // Welcome page, chat, invite, calendar, call integration and picture-in-picture are
        // switched off, and the toolbar keeps three buttons; these apply to each conference that
        // doesn't override them.
        val defaultOptions = JitsiMeetConferenceOptions.Builder()
            .setServerURL(serverURL)
            .setWelcomePageEnabled(false)
            .setFeatureFlag("calendar.enabled", false)
            .setFeatureFlag("call-integration.enabled", false)
            .setFeatureFlag("chat.enabled", false)
            .setFeatureFlag("invite.enabled", false)
            .setFeatureFlag("pip.enabled", false)
            .setFeatureFlag("toolbar.buttons", "hangup,overflowmenu,settings")
            .setColorScheme(colorScheme)
            .build()
        JitsiMeet.setDefaultConferenceOptions(defaultOptions)
    }

    /**
     * Call whole family
     */
    private fun callFamily(name: String) {
        // userId carries the living-room name, which sendCallRequest sends as roomKey; the
        // notification token comes from prefs.
        val occupant = Occupant(userId = prefs.livingRoomName, name = name, fcmToken = prefs.fcmToken)

        // The request runs on the IO dispatcher because a blocking network call on the main thread
        // would throw. The call screen below opens without waiting for it, and its result never
        // affects the conference. A failure is logged, as one that escapes would cancel the job.
        launch(Dispatchers.IO) {
            try {
                sendCallRequest(occupant)
            } catch (e: IOException) {
                VBLogger.error(TAG, "Failed to send call request", e)
            }
        }

        // Only room, subject and the pip flag are set here; the server URL and other flags come
        // from the defaults set in initializeJitsiMeet, and the stored living-room name is the
        // conference room.
        val options = JitsiMeetConferenceOptions.Builder()
            .setFeatureFlag("pip.enabled", false)
            .setRoom(prefs.livingRoomName)
            .setSubject(name)
            .build()

        val intent = Intent(context, JitsiMeetActivity::class.java)
        // NEW_TASK lets the activity start from a non-Activity context; if the fragment is
        // detached, context is null and no call screen opens.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.action = "org.jitsi.meet.CONFERENCE"
        intent.putExtra("JitsiMeetConferenceOptions", options)
        context?.startActivity(intent)
    }

    /**
     * Call a specific family member
     * TODO: Implement this
     */
    fun callSpecificMember(occupant: Occupant) {
        val snackbar = Snackbar.make(
            requireView().findViewById(R.id.recyclerView),
            "Here we would call ${occupant.name}!",
            Snackbar.LENGTH_SHORT
        )
        snackbar.show()
    }

    private fun sendCallRequest(occupant: Occupant) {
        val url = URL("https://functions.example/sendNotification")
        val data = hashMapOf("action" to "call", "token" to occupant.fcmToken, "roomKey" to occupant.userId, "occupantName" to occupant.name)

        // Blocking network work: it must run off the main thread, as callFamily does with
        // Dispatchers.IO, and IOExceptions propagate to the caller.
        with(url.openConnection() as HttpURLConnection) {
            requestMethod = "POST"
            setRequestProperty("x-special", "1")
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
            // use closes the output stream after writing, even when the write fails, before the
            // response is read.
            outputStream.use { os ->
                val input = JSONObject(data).toString().toByteArray(charset("utf-8"))
                os.write(input, 0, input.size)
                os.flush()
            }

            // Reading responseCode waits for the server's reply; the status is only logged and the
            // body is never read.
            VBLogger.debug(TAG, "Sent 'PST' request to URL : $url; Response Code : $responseCode")
            disconnect()
        }
    }

    /**
     * Share a living room link through the system share sheet
     */
    private fun sendShareableLink() {
        val dynamicLink: DynamicLink = Firebase.dynamicLinks.dynamicLink {
            // Each value is percent-encoded so spaces or ampersands stay inside their parameter,
            // e.g. a name of Jan & Piet becomes Jan%20%26%20Piet.
            link = Uri.parse("https://web.example/?key=${Uri.encode(prefs.livingRoomName)}&name=${Uri.encode(prefs.occupantName)}&location=${Uri.encode(prefs.nursingLocation)}&desktop=1")
            domainUriPrefix = "https://links.example"
            // Open links with this app on Android
            androidParameters("nl.garnerio.digitalewoonkamer") { minimumVersion = 1 }
        }

        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            // The long link assembled locally is shared as plain text; no shortening request is
            // made.
            putExtra(Intent.EXTRA_TEXT, dynamicLink.uri.toString())
            type = "text/plain"
        }

        // A null title leaves the chooser with the system's default heading.
        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)
    }
}
