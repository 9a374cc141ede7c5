/*
 * Sets up a new living room: it fills in a missing room key and location in prefs, then, on button
 * press, signs in anonymously as the occupant. It then writes the location, room and occupant
 * documents to Firestore in one batch and emails a sign-in link carrying the room details. Both of
 * these start right after sign-in, without waiting on each other. State is shared through prefs
 * and through the view model's auth and db. The batch's success callback marks prefs as
 * initialized, subscribes to the room topic and pops this fragment.
 */
package nl.garnerio.digitalewoonkamer.ui.initialize

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Date
import java.util.UUID
import nl.garnerio.digitalewoonkamer.LivingRoomViewModel
import nl.garnerio.digitalewoonkamer.R
import nl.garnerio.digitalewoonkamer.prefs
import nl.garnerio.digitalewoonkamer.resolveRestrictions
import nl.garnerio.digitalewoonkamer.utils.VBLogger

class InitializeFragment : Fragment() {

    companion object {
        fun newInstance() = InitializeFragment()
        const val TAG = "InitializeFragment"
    }

    /**
     * Set in onActivityCreated; supplies auth, db and the signedIn and isSigningIn sign-in state.
     */
    private lateinit var vm: LivingRoomViewModel
    /**
     * Same Firestore instance the view model holds, used to build the document references and the
     * batch.
     */
    private lateinit var mDb: FirebaseFirestore

    override fun onCreateView(inflater: LayoutInflater,  container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.initialize_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (context != null) resolveRestrictions(this.context!!)

        vm = ViewModelProvider(this).get(LivingRoomViewModel::class.java)

        mDb = vm.db

        // A random UUID is generated once as the room key and kept in prefs, so later calls reuse
        // it as the document id and the messaging topic.
        if (prefs.livingRoomName.isEmpty()) {
            val uuid = UUID.randomUUID().toString()
            prefs.livingRoomName = uuid
        }

        if (prefs.nursingLocation.isEmpty()) {
            prefs.nursingLocation = "The Asylum"
        }

        // The view is present here because onCreateView always returns the inflated layout.
        view!!.findViewById<Button>(R.id.btn_finalize).setOnClickListener {
            runInitialization()
        }

        VBLogger.warn(TAG, "Living room not initialized, creating room")
    }

    private fun runInitialization() {
        // When prefs.occupant is false, pressing the button does nothing.
        if (prefs.occupant) {
            vm.isSigningIn = true
            vm.auth.signInAnonymously().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    VBLogger.debug("MainActivity", "signed in anonymously since we're occupant")
                    vm.signedIn.value = true
                    vm.isSigningIn = false
                    // The name is copied into prefs before storeOccupant runs, because
                    // storeOccupant writes the name from prefs, not from the field.
                    prefs.occupantName = requireView().findViewById<EditText>(R.id.occupantName).text.toString()
                    storeOccupant()
                    // The email is sent whether or not the Firestore batch started above later
                    // succeeds.
                    sendSignupLink()
                } else {
                    VBLogger.error("MainActivity", "Failed to login anonymously!!! Whut?")
                }
            }
        }
    }

    private fun sendSignupLink() {
        // The link query carries the URL-encoded room key, occupant name and location, so whoever
        // opens it gets this room's details.
        val actionCodeSettings =
            ActionCodeSettings.newBuilder()
                .setUrl("https://app.example/?key=${Uri.encode(prefs.livingRoomName)}&name=${Uri.encode(requireView().findViewById<EditText>(R.id.occupantName).text.toString())}&location=${Uri.encode(prefs.nursingLocation)}&desktop=1")
                .setHandleCodeInApp(true)
                .setAndroidPackageName(
                    "nl.garnerio.digitalewoonkamer",
                    true, "1")
                .build()

        // A failure is only logged; nothing is retried or shown to the user.
        vm.auth.sendSignInLinkToEmail(requireView().findViewById<EditText>(R.id.emailInvite).text.toString(), actionCodeSettings).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                VBLogger.debug(TAG, "Email sent.")
            } else {
                VBLogger.error(TAG, "Failed to send invite")
            }
        }
    }

    private fun storeOccupant() {
        val mAuth = vm.auth

        // The uid may be null in this map, but the occupant path below asserts a signed-in user,
        // so this relies on the sign-in done in runInitialization.
        val occupant = hashMapOf(
            "userId" to mAuth.currentUser?.uid,
            "name" to prefs.occupantName,
            "fcmToken" to prefs.fcmToken,
            "mainOccupant" to true,
            "lastSeen" to Timestamp(Date())
        )

        val nursingHome = hashMapOf(
            "name" to prefs.nursingLocation
        )

        val livingroom = hashMapOf(
            "key" to prefs.livingRoomName,
            "name" to "Woonkamer",
            "created" to System.currentTimeMillis()
        )

        val locationRef = mDb.document("locations/${prefs.nursingLocation}")
        val livingRoomRef = locationRef.collection("rooms/").document(prefs.livingRoomName)
        // Resulting path: locations/{location}/rooms/{roomKey}/occupants/{uid}.
        val occupantRef = livingRoomRef.collection("occupants/").document(mAuth.currentUser!!.uid)

        // All three writes commit together or not at all; location and room are overwritten, while
        // the occupant document is merged with any existing fields.
        mDb.runBatch { batch ->
            batch.set(locationRef, nursingHome)
            batch.set(livingRoomRef, livingroom)
            batch.set(occupantRef, occupant, SetOptions.merge())
        }.addOnSuccessListener {
            VBLogger.info(TAG, "Occupancy written successfully")
            // Set only after a successful write, so a failed batch leaves prefs.initialized
            // unchanged.
            prefs.initialized = true

            registerTopicMessaging()

            // Pops this fragment while the topic request is still pending.
            activity?.supportFragmentManager?.popBackStack()
        }.addOnFailureListener {
            VBLogger.error(TAG, "Failed to write occupant")
        }
    }

    private fun registerTopicMessaging() {
        // Subscribes after the room exists, using the room key as topic. The message is read now,
        // as the reply comes after this fragment is popped.
        val failedMessage = getString(R.string.msg_subscribe_failed)
        FirebaseMessaging.getInstance().subscribeToTopic(prefs.livingRoomName)
            .addOnCompleteListener { task ->
                var msg = "Subscribed successfully!"
                if (!task.isSuccessful) {
                    msg = failedMessage
                }
                VBLogger.debug(TAG, msg)
            }
    }
}
