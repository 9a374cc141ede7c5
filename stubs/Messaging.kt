// Stand-in for Firebase Cloud Messaging (Google's push server and Play services): the service
// class that the app's messaging service extends, the messages it is handed, and topic
// subscriptions kept in this process.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}

class RemoteMessage(val from: String?, val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val body: String?)
}

class FirebaseMessaging private constructor() {
    private val topics = mutableSetOf<String>()

    companion object {
        private val instance = FirebaseMessaging()
        private val TOPIC = Regex("[a-zA-Z0-9-_.~%]{1,900}")

        @JvmStatic
        fun getInstance() = instance
    }

    /** Answered on a later turn of the main thread, as the server's reply comes after the call returns. */
    fun subscribeToTopic(topic: String): Task<Void?> = Tasks.call {
        require(TOPIC.matches(topic)) { "Invalid topic name: '$topic'" }
        topics += topic
        null
    }
}
