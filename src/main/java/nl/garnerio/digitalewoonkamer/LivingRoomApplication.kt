/*
 * Creates Prefs once at app start; the top-level prefs property reads it lazily and throws if used
 * before onCreate.
 */
package nl.garnerio.digitalewoonkamer

import android.app.Application

class LivingRoomApplication : Application() {

    companion object {
        var prefs: Prefs? = null
    }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
    }
}

val prefs: Prefs by lazy {
    LivingRoomApplication.prefs!!
}
