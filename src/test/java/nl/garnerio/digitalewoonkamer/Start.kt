package nl.garnerio.digitalewoonkamer

import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import nl.garnerio.digitalewoonkamer.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a device does, with Robolectric as the Android host, and prints what the
 * screen shows. Only runs when named: mvn test -Dtest=Start [-Doccupant=true|false] [-Droom=UUID] [-Dserver=URL]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // The managed configuration, as the EMM sets it: only what the command line gives.
        val restrictions = Bundle()
        System.getProperty("occupant")?.let { restrictions.putBoolean(Constants.RESTR_OCCUPANT, it.toBoolean()) }
        System.getProperty("room")?.let { restrictions.putString(Constants.RESTR_LIVINGROOM_UUID, it) }
        System.getProperty("server")?.let { restrictions.putString(Constants.RESTR_LIVINGROOM_URL, it) }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(restrictions)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("---- screen of ${activity.javaClass.simpleName} ----")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val hint = if (view is EditText && view.text.isEmpty()) " (${view.hint})" else ""
            println("${view.javaClass.simpleName}: ${view.text}$hint")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
