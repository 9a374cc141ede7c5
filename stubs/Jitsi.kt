// Stand-in for the Jitsi Meet SDK (a conference renderer and its server): the conference options,
// the defaults they are joined with, and a plain screen that shows which conference it joined.
package org.jitsi.meet.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import java.net.URL

object JitsiMeet {
    private var defaultOptions: JitsiMeetConferenceOptions? = null

    @JvmStatic
    fun setDefaultConferenceOptions(options: JitsiMeetConferenceOptions) {
        defaultOptions = options
    }

    @JvmStatic
    fun getDefaultConferenceOptions() = defaultOptions
}

/** The options are kept in a bundle, feature flags as "flag:<name>", so that joining two is putAll. */
class JitsiMeetConferenceOptions private constructor(internal val options: Bundle) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(options)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<JitsiMeetConferenceOptions> {
            override fun createFromParcel(source: Parcel) = JitsiMeetConferenceOptions(source.readBundle()!!)

            override fun newArray(size: Int) = arrayOfNulls<JitsiMeetConferenceOptions>(size)
        }
    }

    class Builder {
        private val options = Bundle()

        fun setServerURL(url: URL) = apply { options.putString("serverURL", url.toString()) }

        fun setRoom(room: String) = apply { options.putString("room", room) }

        fun setSubject(subject: String) = apply { options.putString("subject", subject) }

        fun setWelcomePageEnabled(enabled: Boolean) = apply { options.putBoolean("welcomePageEnabled", enabled) }

        fun setFeatureFlag(flag: String, value: Boolean) = apply { options.putBoolean("flag:$flag", value) }

        fun setFeatureFlag(flag: String, value: String) = apply { options.putString("flag:$flag", value) }

        fun setColorScheme(colorScheme: Bundle) = apply { options.putBundle("colorScheme", colorScheme) }

        fun build() = JitsiMeetConferenceOptions(options)
    }
}

/** Joins the default options with those it was started with and shows the conference it joined. */
class JitsiMeetActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val options = Bundle()
        JitsiMeet.getDefaultConferenceOptions()?.let { options.putAll(it.options) }
        intent.getParcelableExtra<JitsiMeetConferenceOptions>("JitsiMeetConferenceOptions")?.let { options.putAll(it.options) }
        setContentView(TextView(this).apply {
            text = "Conference ${options.getString("room")} on ${options.getString("serverURL")}\n${options.getString("subject")}"
        })
    }
}
