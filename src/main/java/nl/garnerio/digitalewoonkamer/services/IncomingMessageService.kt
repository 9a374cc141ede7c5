package nl.garnerio.digitalewoonkamer.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import nl.garnerio.digitalewoonkamer.Constants
import nl.garnerio.digitalewoonkamer.R
import nl.garnerio.digitalewoonkamer.prefs
import nl.garnerio.digitalewoonkamer.utils.VBLogger

import org.jitsi.meet.sdk.JitsiMeetActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions

class IncomingMessageService : FirebaseMessagingService() {

    companion object {
        const val TAG = "IncomingMessageService"
    }

    private val mDb = FirebaseFirestore.getInstance()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        VBLogger.debug(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            VBLogger.debug(TAG, "Message data payload: " + remoteMessage.data)
            val roomKey = remoteMessage.data["roomKey"]
            val occupant = remoteMessage.data["occupantName"]
            // A call sent from this device carries our own token, so it is skipped. A payload
            // without a token key never matches and always notifies.
            if(remoteMessage.data["token"] != prefs.fcmToken) {
                // Both roomKey and occupantName must be in the payload; a missing one throws here.
                showNotification(roomKey!!, occupant!!)
            } else {
                VBLogger.info(TAG, "We're the originator of the call, do nothing")
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            VBLogger.debug(TAG, "Message Notification Body: ${it.body}")
        }

    }

    /**
     * Called when a new FCM token is issued for this device.
     */
    override fun onNewToken(refreshedToken: String) {
        VBLogger.debug(TAG, "Refreshed token received")

        // Update the token in the shared prefs
        prefs.fcmToken = refreshedToken

        // The token was saved locally above even when nobody is logged in, so the self-call check
        // in onMessageReceived still works.
        val mAuth = FirebaseAuth.getInstance()

        //Check if we're logged in
        if(mAuth.currentUser != null) {
            // We're currently logged in, update the token on firestore
            val occupant = hashMapOf(
                "fcmToken" to refreshedToken,
                "lastSeen" to Timestamp.now()
            )

            // The path depends on nursingLocation and livingRoomName already being stored. Merge
            // keeps the other fields of the occupant document.
            mDb.document("locations/${prefs.nursingLocation}/rooms/${prefs.livingRoomName}/occupants/${mAuth.currentUser?.uid}")
                .set(occupant, SetOptions.merge()).addOnSuccessListener {
                    VBLogger.info(TAG, "Successfully updated fcmtoken in Firestore")
                }.addOnFailureListener {
                    VBLogger.error(TAG, "Unable to update fcmToken in firestore!!!! Reason: $it")
                }
        }

    }

    /**
     * Show a notification when a remote message has initiated a new call.
     */
    private fun showNotification(roomKey: String, occupant: String) {
        //Get the intent to launch a Jitsi call
        val fullScreenIntent = getJitsiIntent(roomKey, occupant)
        //Make a full screen intent so that the intent gets fired if the screen is locked or off (key to a proper incoming call)
        val fullScreenPendingIntent = PendingIntent.getActivity(this, 0,
            fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        //Create an intent to deny calls
        val cancelIntent = Intent().apply{
            // Only receivers listening for this action get the decline broadcast.
            this.action = "cancel_call"
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses the same PendingIntent
        // and replaces its extras, so the full-screen intent above always carries the latest room.
        val cancelPendingIntent = PendingIntent.getBroadcast(this, 0,
            cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        //Do the building of notification
        val notificationBuilder =
            NotificationCompat.Builder(this, Constants.CHANNEL_INCOMING_CALL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.ntf_title_incoming_call))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(Uri.parse("android.resource://$packageName/raw/doorbell"))
                .setCategory(Notification.CATEGORY_CALL)
                .setAutoCancel(true)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .addAction(R.drawable.ic_notification, "Decline", cancelPendingIntent)

        // On an occupant's device the caller is family, so no name is shown; otherwise the
        // occupant's name fills the text.
        if(prefs.occupant) {
            notificationBuilder.setContentText(getString(R.string.ntf_content_family_calling))
        } else {
            notificationBuilder.setContentText(getString(R.string.ntf_content_occupant_calling, occupant))
        }

        //Build the notification
        val incomingCallNotification: Notification = notificationBuilder.build()

        //Notify the system
        with(getSystemService(NOTIFICATION_SERVICE) as NotificationManager) {
            //Fixed id for the incoming call notification
            notify(42, incomingCallNotification)
        }

    }

    /**
     * Builds an intent to launch a [JitsiMeetActivity] with the proper Jitsi options
     */
    private fun getJitsiIntent(roomKey: String, occupant: String): Intent {
        val options = JitsiMeetConferenceOptions.Builder()
            .setFeatureFlag("pip.enabled", false)
            .setRoom(roomKey)
            .setSubject(occupant)
            .build()
        val jitsiIntent = Intent(this, JitsiMeetActivity::class.java).apply {
            // Required to start an activity from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            action = "org.jitsi.meet.CONFERENCE"
            putExtra("JitsiMeetConferenceOptions", options)
        }
        return jitsiIntent
    }

}
