// Stand-in for FirebaseUI Auth (Google's sign-in screens): one plain screen that asks for a name
// and signs that user in through Firebase Authentication (the stand-in beside it).
package com.firebase.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {
    companion object {
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance() = instance
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    /** Its one screen asks for a name whichever providers are given. */
    class SignInIntentBuilder internal constructor() {
        fun setAvailableProviders(providers: List<IdpConfig>) = this

        fun build() = Intent(SignInActivity.ACTION)
    }

    class IdpConfig internal constructor() {
        class EmailBuilder {
            fun build() = IdpConfig()
        }

        class PhoneBuilder {
            fun build() = IdpConfig()
        }

        class GoogleBuilder {
            fun build() = IdpConfig()
        }
    }
}

class IdpResponse internal constructor(val error: Exception?) {
    companion object {
        /** The response that the sign-in screen returned, or null when the user backed out. */
        @JvmStatic
        fun fromResultIntent(data: Intent?): IdpResponse? =
            if (data?.hasExtra(SignInActivity.EXTRA_RESPONSE) == true) IdpResponse(null) else null
    }
}

/** Asks for the user's name and signs the user in; the result carries the response. */
class SignInActivity : Activity() {
    companion object {
        const val ACTION = "com.firebase.ui.auth.SIGN_IN"
        const val EXTRA_RESPONSE = "idpResponse"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = EditText(this).apply { hint = "Your name" }
        val signIn = Button(this).apply { text = "Sign in" }
        signIn.setOnClickListener {
            FirebaseAuth.getInstance().signIn(name.text.toString()).addOnSuccessListener(this) {
                setResult(RESULT_OK, Intent().putExtra(EXTRA_RESPONSE, it.user.uid))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(signIn)
        })
    }
}
