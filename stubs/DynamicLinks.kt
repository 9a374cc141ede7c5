// Stand-in for Firebase Dynamic Links (a Google server): a dynamic link is the long link made from
// its parameters: <domainUriPrefix>/?link=<link>&apn=<package>&amv=<minimum version>.
package com.google.firebase.dynamiclinks

import android.net.Uri

class FirebaseDynamicLinks internal constructor()

class DynamicLink internal constructor(val uri: Uri) {
    class Builder internal constructor() {
        var link: Uri = Uri.EMPTY
        var domainUriPrefix = ""
        internal var android: AndroidParameters.Builder? = null

        internal fun build(): DynamicLink {
            val uri = Uri.parse("$domainUriPrefix/").buildUpon().appendQueryParameter("link", link.toString())
            android?.let { uri.appendQueryParameter("apn", it.packageName).appendQueryParameter("amv", it.minimumVersion.toString()) }
            return DynamicLink(uri.build())
        }
    }

    class AndroidParameters {
        class Builder internal constructor(internal val packageName: String) {
            var minimumVersion = 0
        }
    }
}
