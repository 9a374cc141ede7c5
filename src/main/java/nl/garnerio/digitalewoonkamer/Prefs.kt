/*
 * Keeps the app's settings in a private SharedPreferences file and exposes each one as a typed
 * property: getters read with a default, and setters write through apply().
 */
package nl.garnerio.digitalewoonkamer

import android.content.Context
import android.content.SharedPreferences

/**
 * This class is a wrapper class for the shared preferences manager
 */
class Prefs(context: Context) {

    /**
     * Keys are private, so other code reaches these values through the properties below.
     */
    companion object {
        private val PREFS_FILENAME = "nl.garnerio.digitalewoonkamer.nl.garnerio.digitalewoonkamer.getPrefs"
        private val SERVERNAME = "servername"
        private val OCCUPANT = "occupant"
        private val INITIALIZED = "app_initialized"
        private val LIVINGROOMNAME = "livingroom_name"
        private val NURSINGLOCATION = "nursinglocation"
        private val FCMTOKEN = "fcmtoken"
        private val OCCUPANT_NAME = "occupant_name"
    }

    /**
     * Opened in MODE_PRIVATE, which limits the file to this app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * An absent key yields "", and the !! relies on getString returning that non-null default.
     */
    var livingRoomName: String
        get() = prefs.getString(LIVINGROOMNAME, "")!!
        set(livingroomName) = prefs.edit().putString(LIVINGROOMNAME, livingroomName).apply()

    var occupant: Boolean
        get() = prefs.getBoolean(OCCUPANT, false)
        set(b) = prefs.edit().putBoolean(OCCUPANT, b).apply()

    var initialized: Boolean
        get() = prefs.getBoolean(INITIALIZED, false)
        set(b) = prefs.edit().putBoolean(INITIALIZED, b).apply()

    /**
     * Falls back to the public Jitsi server until a URL is stored.
     */
    var serverUrl: String
        get() = prefs.getString(SERVERNAME, "https://meet.jit.si")!!
        set(server) = prefs.edit().putString(SERVERNAME, server).apply()

    var nursingLocation: String
        get() = prefs.getString(NURSINGLOCATION, "")!!
        set(nursingLocation) = prefs.edit().putString(NURSINGLOCATION, nursingLocation).apply()

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a read
     * right after a set sees the new token.
     */
    var fcmToken: String
        get() = prefs.getString(FCMTOKEN, "")!!
        set(fcmToken) = prefs.edit().putString(FCMTOKEN, fcmToken).apply()

    var occupantName: String
        get() = prefs.getString(OCCUPANT_NAME, "")!!
        set(occupantName) = prefs.edit().putString(OCCUPANT_NAME, occupantName).apply()

}
