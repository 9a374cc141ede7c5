// Stand-in for Firebase Authentication (a Google sign-in service): users live in this process only.
// Anonymous sign-in makes a fresh user; an e-mail sign-in link is made here and, instead of being
// mailed, written to the log, from where it can be opened on the device.
package com.google.firebase.auth

import android.net.Uri
import android.util.Log
import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val displayName: String?)

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set
    private val linkCodes = mutableSetOf<String>()

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }

    /** Signs a new user in; FirebaseUI Auth's screen names the user. */
    fun signIn(displayName: String?): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString(), displayName)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signInAnonymously() = signIn(null)

    fun sendSignInLinkToEmail(email: String, settings: ActionCodeSettings): Task<Void> {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return Tasks.forException(IllegalArgumentException("Not an e-mail address: '$email'"))
        }
        val code = UUID.randomUUID().toString()
        linkCodes += code
        val link = Uri.parse(settings.url).buildUpon().appendQueryParameter("oobCode", code).build()
        Log.i("FirebaseAuth", "Sign-in link for $email: $link")
        return Tasks.forResult(null)
    }

    fun isSignInWithEmailLink(link: String) = Uri.parse(link).getQueryParameter("oobCode") in linkCodes

    fun signInWithEmailLink(email: String, link: String): Task<AuthResult> =
        if (linkCodes.remove(Uri.parse(link).getQueryParameter("oobCode"))) signIn(email)
        else Tasks.forException(IllegalArgumentException("Not a sign-in link: $link"))
}

class ActionCodeSettings private constructor(val url: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder {
        private var url = ""

        fun setUrl(url: String) = apply { this.url = url }

        fun setHandleCodeInApp(handleCodeInApp: Boolean) = this

        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?) = this

        fun build() = ActionCodeSettings(url)
    }
}
