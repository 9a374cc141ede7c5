/*
 * Joins a family member to a room. A view deep link carries the room key, the location and the
 * occupant name. These are saved in prefs and shown, and the register button then opens the
 * FirebaseUI sign-in screen. When sign-in comes back with RESULT_OK, the signed-in user is written
 * to Firestore as an occupant of that room. Only after that write succeeds is the device
 * subscribed to the messaging topic named after the room key. The activity closes once the
 * subscription finishes. The prefs values taken from the link are the shared state the later steps
 * use to build the document path and the topic.
 */
package nl.garnerio.digitalewoonkamer.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import nl.garnerio.digitalewoonkamer.R
import nl.garnerio.digitalewoonkamer.prefs
import nl.garnerio.digitalewoonkamer.utils.VBLogger

class NewFamilyMember : AppCompatActivity() {

    companion object {
        const val TAG = "FamilySignup"
        /**
         * Ties the sign-in result in onActivityResult to the launch from the register button;
         * results with any other request code are ignored.
         */
        const val RC_SIGN_IN = 42
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_family_member)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handling the intent here as well as in onCreate lets a link that arrives while the
        // activity is already open update the stored values and the screen.
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val auth = FirebaseAuth.getInstance()
        val appLinkAction = intent.action
        val appLinkData: Uri? = intent.data

        // The email link check and the deep link handling below are independent: a link that is
        // not an email sign-in link still goes on to the ACTION_VIEW branch.
        val emailLink: String = intent.data!!.toString()
        // Confirm the link is a sign-in with email link.
        if (auth.isSignInWithEmailLink(emailLink)) {
            val email = "someemail@domain.com"
            // The client SDK will parse the code from the link for you.
            auth.signInWithEmailLink(email, emailLink)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        VBLogger.info(TAG, "Successfully signed in with email link!")
                    } else {
                        VBLogger.error(TAG, "Error signing in with email link", task.exception)
                    }
                }
        }

        // Only a view action stores the query values and attaches the button listener; with any
        // other action the register button does nothing.
        if (Intent.ACTION_VIEW == appLinkAction) {
            // Handle deep link
            val key = appLinkData?.getQueryParameter("key")
            // Each parameter overwrites its prefs value only when present. For example, a link
            // with key and name but no location keeps the previously stored nursingLocation.
            key?.let { prefs.livingRoomName = key }
            val location = appLinkData?.getQueryParameter("location")
            location?.let { prefs.nursingLocation = location }
            val name = appLinkData?.getQueryParameter("name")
            name?.let {
                prefs.occupantName = it
                val nameView = findViewById<TextView>(R.id.room_name)
                nameView.text = it
            }
            // The button only launches sign-in. Registration itself waits for the result in
            // onActivityResult, so the user must finish the sign-in screen first.
            findViewById<View>(R.id.btn_register).setOnClickListener {
                // Choose authentication providers
                val providers = arrayListOf(
                    AuthUI.IdpConfig.EmailBuilder().build(),
                    AuthUI.IdpConfig.PhoneBuilder().build(),
                    AuthUI.IdpConfig.GoogleBuilder().build()
                )
                // Create and launch sign-in intent
                startActivityForResult(
                    AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .build(),
                    RC_SIGN_IN
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null response with a non-OK result code means the user backed out. A non-null response
        // carries the sign-in error.
        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)
            if (resultCode == Activity.RESULT_OK) {
                // Successfully signed in
                registerInFirestore()
            } else {
                // Sign in failed. If response is null the user canceled the
                // sign-in flow using the back button. Otherwise the error is logged.
                if (response == null) {
                    VBLogger.error(TAG, "User pressed back on us!!!")
                } else {
                    VBLogger.error(TAG, "Error during signin: ${response.error}")
                }
            }
        }

    }

    private fun registerInFirestore() {
        val auth = FirebaseAuth.getInstance()
        val mDb: FirebaseFirestore =
            Firebase.firestore
        // Disable the registration button
        findViewById<View>(R.id.btn_register).isEnabled = false

        // userId and name come from the current user and can be null. fcmToken is whatever token
        // prefs holds at this moment.
        val occupant = hashMapOf(
            "userId" to auth.currentUser?.uid,
            "name" to auth.currentUser?.displayName,
            "fcmToken" to prefs.fcmToken,
            "mainOccupant" to false,
            "lastSeen" to Timestamp.now()
        )
        // The path is locations/<nursingLocation>/rooms/<livingRoomName>/occupants/<uid>.
        // Registering again therefore updates the same document, and merge keeps any fields that
        // are not in this map. With no signed-in user it throws before anything is written.
        mDb.document("locations/" + prefs.nursingLocation + "/rooms/" + prefs.livingRoomName + "/occupants/" +
                    (auth.currentUser?.uid ?: throw NullPointerException()))
                .set(occupant, SetOptions.merge())
            .addOnSuccessListener {
                VBLogger.info(TAG, "Successfully registered with room")
                // initialized is set only after the write succeeds, so a failed registration
                // leaves it unchanged.
                prefs.initialized = true
                registerTopicMessaging()
            }
            .addOnFailureListener { exception ->
                VBLogger.error(TAG, "Failed to register with Firestore, reason ${exception}")
                // Re-enabling the button lets the user retry. The indefinite snackbar stays until
                // it is dismissed.
                findViewById<View>(R.id.btn_register).isEnabled = true
                Snackbar.make(findViewById<ConstraintLayout>(R.id.constraintLayout), "Failed to register!", Snackbar.LENGTH_INDEFINITE)
                    .show()
            }

    }

    /**
     * Subscribe to Firebase Cloud Messaging topic
     */
    private fun registerTopicMessaging() {
        // The topic is the room key from prefs, so it matches the room used in the Firestore path.
        FirebaseMessaging.getInstance().subscribeToTopic(prefs.livingRoomName)
            .addOnCompleteListener { task ->
                var msg = "Subscribed successfully!"
                if (!task.isSuccessful) {
                    msg = getString(R.string.msg_subscribe_failed)
                }
                VBLogger.debug("InitializeFragment", msg)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                // finish runs whether the subscription succeeded or failed; only the toast text
                // differs.
                finish()
            }
    }

}
