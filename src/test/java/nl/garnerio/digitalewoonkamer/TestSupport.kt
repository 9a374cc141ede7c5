package nl.garnerio.digitalewoonkamer

import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import nl.garnerio.digitalewoonkamer.ui.MainActivity
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Sets the managed configuration as the EMM does. */
fun setRestrictions(restrictions: Bundle) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(restrictions)
}

/** Starts MainActivity on a device managed as occupant's or family's, with prefs initialized or not. */
fun launchMain(occupant: Boolean, room: String, initialized: Boolean): ActivityController<MainActivity> {
    setRestrictions(Bundle().apply {
        putBoolean(Constants.RESTR_OCCUPANT, occupant)
        putString(Constants.RESTR_LIVINGROOM_UUID, room)
        putString(Constants.RESTR_LIVINGROOM_URL, "https://meet.example")
    })
    prefs.initialized = initialized
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    return controller
}

/** What JitsiMeetActivity shows when it is started with this intent. */
fun conferenceShown(intent: Intent): String {
    val activity = Robolectric.buildActivity(JitsiMeetActivity::class.java, intent).setup().get()
    return (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()
}

/** The notification function, on this machine: every https request is sent here instead. */
object NotificationFunction {
    private val requests = LinkedBlockingQueue<String>()

    /** Set, the next request finds no network. */
    val unreachable = AtomicBoolean()

    init {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestMethod + " " + exchange.requestURI + " " + exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    if (unreachable.getAndSet(false)) throw ConnectException("Network is unreachable")
                    return URL("http", "127.0.0.1", server.address.port, url.file).openConnection()
                }
            }
        }
    }

    /** The request that the action sends: method, path and body. */
    fun request(action: () -> Unit): String? {
        action()
        return requests.poll(10, TimeUnit.SECONDS)
    }
}
