/*
 * Living-room record; defaulting every field gives it a no-argument constructor.
 */
package nl.garnerio.digitalewoonkamer

import com.google.firebase.Timestamp

data class LivingRoom(
    var created: Timestamp = Timestamp.now(),
    var key: String = "",
    var name: String = ""
)
