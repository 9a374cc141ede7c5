/*
 * Copies managed app restrictions into prefs. On each broadcast it reads the current restrictions
 * bundle and walks every key present in it. For the three known keys it writes the value to the
 * matching prefs property only when that value differs, logging each change. Any other key is
 * logged as a warning and ignored, and keys absent from the bundle leave their prefs values
 * untouched. The top-level resolveRestrictions repeats the member method step for step and shares
 * its TAG, so it can run without a receiver instance; an edit to one needs the same edit in the
 * other.
 */
package nl.garnerio.digitalewoonkamer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle

import nl.garnerio.digitalewoonkamer.utils.VBLogger

class ManagedConfigReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        resolveRestrictions(context)
    }

    companion object {
        const val TAG = "ManagedConfigReceiver"
    }

    fun resolveRestrictions(ctx: Context) {
        val rm = ctx.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        // When the bundle holds no keys the loop does nothing and every prefs value keeps what it
        // had.
        val restrictions: Bundle = rm.applicationRestrictions

        VBLogger.info(TAG, "Checking for updated app-restrictions...")
        for (s in restrictions.keySet()) {
            VBLogger.debug(TAG, "key: $s")

            when (s) {
                Constants.RESTR_LIVINGROOM_URL -> {
                    // The key is known to be present here, so the default is returned only if its
                    // stored value is null.
                    val dmUrl: String =
                        restrictions.getString(Constants.RESTR_LIVINGROOM_URL, "https://meet.jit.si")
                    // Comparing first means prefs are written and a change is logged only on a
                    // real difference; a repeated broadcast with the same URL does nothing.
                    if (prefs.serverUrl != dmUrl) {
                        VBLogger.info(
                            TAG,
                            "Updated restriction found for key ${Constants.RESTR_LIVINGROOM_URL}: $dmUrl"
                        )
                        prefs.serverUrl = dmUrl
                    }
                }
                Constants.RESTR_LIVINGROOM_UUID -> {
                    val dmUuid: String =
                        restrictions.getString(Constants.RESTR_LIVINGROOM_UUID, "None")
                    if (prefs.livingRoomName != dmUuid) {
                        VBLogger.info(
                            TAG,
                            "Updated restriction found for key ${Constants.RESTR_LIVINGROOM_UUID}: $dmUuid"
                        )
                        // The uuid restriction is stored in the livingRoomName preference.
                        prefs.livingRoomName = dmUuid
                    }
                }
                Constants.RESTR_OCCUPANT -> {
                    val occupant =
                        restrictions.getBoolean(Constants.RESTR_OCCUPANT)

                    if (prefs.occupant != occupant) {

                        VBLogger.info(
                            TAG,
                            "Updated restriction found for key ${Constants.RESTR_OCCUPANT}: $occupant"
                        )
                        prefs.occupant = occupant
                    }
                }
                else -> VBLogger.warn(
                    TAG,
                    "Unknown key $s received, don't know how to handle, ignoring"
                )
            }
        }
    }

}

fun resolveRestrictions(ctx: Context) {
    val rm = ctx.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
    val restrictions: Bundle = rm.applicationRestrictions

    // Logs under the receiver's TAG, so this path and the member method show up under one tag.
    VBLogger.info(ManagedConfigReceiver.TAG, "Checking for updated app-restrictions...")
    for (s in restrictions.keySet()) {
        VBLogger.debug(ManagedConfigReceiver.TAG, "key: $s")

        when (s) {
            Constants.RESTR_LIVINGROOM_URL -> {
                val dmUrl: String =
                    restrictions.getString(Constants.RESTR_LIVINGROOM_URL, "https://meet.jit.si")
                if (prefs.serverUrl != dmUrl) {
                    VBLogger.info(
                        ManagedConfigReceiver.TAG,
                        "Updated restriction found for key ${Constants.RESTR_LIVINGROOM_URL}: $dmUrl"
                    )
                    prefs.serverUrl = dmUrl
                }
            }
            Constants.RESTR_LIVINGROOM_UUID -> {
                val dmUuid: String =
                    restrictions.getString(Constants.RESTR_LIVINGROOM_UUID, "None")
                if (prefs.livingRoomName != dmUuid) {
                    VBLogger.info(
                        ManagedConfigReceiver.TAG,
                        "Updated restriction found for key ${Constants.RESTR_LIVINGROOM_UUID}: $dmUuid"
                    )
                    prefs.livingRoomName = dmUuid
                }
            }
            Constants.RESTR_OCCUPANT -> {
                val occupant =
                    restrictions.getBoolean(Constants.RESTR_OCCUPANT)

                if (prefs.occupant != occupant) {

                    VBLogger.info(
                        ManagedConfigReceiver.TAG,
                        "Updated restriction found for key ${Constants.RESTR_OCCUPANT}: $occupant"
                    )
                    prefs.occupant = occupant
                }
            }
            else -> VBLogger.warn(
                ManagedConfigReceiver.TAG,
                "Unknown key $s received, don't know how to handle, ignoring"
            )
        }
    }
}
