// Stand-in for Firebase Crashlytics (a Google server): keeps the last log lines that a crash
// report would carry.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    private val lines = ArrayDeque<String>()

    companion object {
        private const val MAX_LINES = 200
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }

    @Synchronized
    fun log(message: String) {
        if (lines.size == MAX_LINES) lines.removeFirst()
        lines.addLast(message)
    }
}
