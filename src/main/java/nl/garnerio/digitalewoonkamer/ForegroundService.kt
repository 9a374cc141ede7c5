/*
 * Keeps the app in the foreground with a minimum-priority notification and dismisses notifications
 * on request. Callers start it through startService, which uses
 * ContextCompat.startForegroundService, so onStartCommand has to call startForeground. Before
 * doing so it creates the channel that the notification is built against. The cancel receiver is
 * registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the service
 * instance. A "cancel_call" broadcast carries the id of the notification to remove.
 */
package nl.garnerio.digitalewoonkamer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import nl.garnerio.digitalewoonkamer.ui.MainActivity

/**
 * Foreground service that shows a persistent low-priority notification
 * and listens for "cancel_call" broadcasts.
 */
class ForegroundService : Service() {
    /**
     * Must match the id passed to the channel in createNotificationChannel, or on API 26+ the
     * notification has no channel to post to.
     */
    private val CHANNEL_ID = "digitallivingroom_foreground-service"

    private val cancelReceiver = CancelReceiver()

    override fun onCreate() {
        super.onCreate()
        // Registered every time the service is created. It listens for "cancel_call" broadcasts
        // until the service is destroyed.
        registerReceiver(cancelReceiver, IntentFilter("cancel_call"))
    }

    override fun onDestroy() {
        unregisterReceiver(cancelReceiver)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command; creating a channel with an id that already exists does not
        // add a second channel.
        createNotificationChannel()
        val notificationIntent = Intent(this, MainActivity::class.java)

        val pendingIntent = PendingIntent.getActivity(
            this,
            0, notificationIntent, 0
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // The service notification uses id 1, while CancelReceiver falls back to 42 when no id is
        // sent, so a bare cancel broadcast leaves this notification alone.
        startForeground(1, notification)

        // If the system kills the service, it is not recreated until startService is called again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder's
        // PRIORITY_MIN takes effect instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_MIN
            )
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
        }
    }

    companion object {
        fun startService(context: Context) {
            val startIntent = Intent(context, ForegroundService::class.java)
            // On API 26+ this starts the service in foreground mode, and the service must then
            // call startForeground, which onStartCommand does.
            ContextCompat.startForegroundService(context, startIntent)
        }

        fun stopService(context: Context) {
            val stopIntent = Intent(context, ForegroundService::class.java)
            context.stopService(stopIntent)
        }
    }

    class CancelReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without the extra cancels notification 42.
            val notificationId = intent.getIntExtra("notificationId", 42)
            // Cancel the call notification with the given id.
            val m = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            m.cancel(notificationId)
        }

    }
}
