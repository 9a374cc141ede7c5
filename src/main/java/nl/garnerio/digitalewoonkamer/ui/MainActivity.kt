/*
 * Hosts the app's fragments and startup work. onCreate calls resolveRestrictions, shows
 * MainFragment, then uses the saved prefs to decide whether to swap in the sign-in or the
 * not-initialized screen. It then starts the foreground service and creates the incoming-call
 * notification channel. Between onStart and onStop, a receiver listens for application-restriction
 * changes, and onNewIntent handles the cancel_call action.
 */
package nl.garnerio.digitalewoonkamer.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import nl.garnerio.digitalewoonkamer.Constants
import nl.garnerio.digitalewoonkamer.ForegroundService
import nl.garnerio.digitalewoonkamer.LivingRoomViewModel
import nl.garnerio.digitalewoonkamer.ManagedConfigReceiver
import nl.garnerio.digitalewoonkamer.R
import nl.garnerio.digitalewoonkamer.prefs
import nl.garnerio.digitalewoonkamer.resolveRestrictions
import nl.garnerio.digitalewoonkamer.ui.initialize.InitializeFragment
import nl.garnerio.digitalewoonkamer.utils.VBLogger

class MainActivity : AppCompatActivity() {
    private lateinit var mManagedCfgReceiver: ManagedConfigReceiver
    /**
     * Lazy, so the system service is fetched on first use, once the activity has a context.
     */
    private val nmgr: NotificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    /**
     * ViewModelProvider(this) scopes the ViewModel to this activity, so it outlives configuration
     * changes.
     */
    private val vm: LivingRoomViewModel by lazy { ViewModelProvider(this).get(LivingRoomViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first in onCreate, ahead of the layout and the prefs checks below.
        resolveRestrictions(this)
        setContentView(R.layout.main_activity)
        // commitNow runs synchronously, so MainFragment is in place before the queued commits
        // below replace it.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, MainFragment.newInstance())
                .commitNow()

        if (!prefs.initialized) {
            if (prefs.occupant) {
                // Because of addToBackStack, Back returns from sign-in to MainFragment; the
                // not-initialized screen is not on the back stack.
                supportFragmentManager.beginTransaction()
                        .replace(R.id.container, InitializeFragment.newInstance()).addToBackStack(null).commit()
                vm.isSigningIn = true
            } else {
                VBLogger.error(TAG, "Living room not initialized and not occupant, notifying user")
                supportFragmentManager.beginTransaction()
                        .replace(R.id.container, NotInitializedFragment.newInstance()).commit()
            }
        } else {
            VBLogger.info(TAG, "Living room already initialized, skipping room creation")
        }

        ForegroundService.startService(this)
        createNotificationChannels()
    }

    override fun onStart() {
        super.onStart()
        val filterAppRestrictions = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
        mManagedCfgReceiver = ManagedConfigReceiver()
        // A fresh receiver is registered on each start and removed in onStop, so it only receives
        // while the activity is started.
        registerReceiver(mManagedCfgReceiver, filterAppRestrictions)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(mManagedCfgReceiver)
    }

    private fun createNotificationChannels () {
        // Notification channels exist only from API 26, and below that nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.ntf_call_channel_name)
            val descriptionText = getString(R.string.ntf_call_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as heads-up
            // alerts.
            val mChannel = NotificationChannel(Constants.CHANNEL_INCOMING_CALL, name, importance).apply { description = descriptionText }

            val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build()
            // The sound comes from the raw doorbell resource; once the channel exists, the app can
            // no longer change its sound or importance.
            mChannel.setSound(Uri.parse("android.resource://${packageName}/raw/doorbell"), attributes)

            // Creating a channel that already exists does not reset the user's settings for it.
            nmgr.createNotificationChannel(mChannel)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // For a null intent the comparison is false, so nothing is cancelled.
        if (intent?.action == "cancel_call") {
            // Removes this app's notification with id 42.
            nmgr.cancel(42)
        }
    }

    companion object {
        const val TAG = "MainActivity"
    }
}
