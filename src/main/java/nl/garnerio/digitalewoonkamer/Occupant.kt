/*
 * Occupant record; defaulting every field, including lastSeen to creation time, gives a
 * no-argument constructor.
 */
package nl.garnerio.digitalewoonkamer

import com.google.firebase.Timestamp

data class Occupant(
    val name: String = "",
    val fcmToken: String = "",
    val lastSeen: Timestamp = Timestamp.now(),
    val mainOccupant: Boolean = false,
    val userId: String =  ""
)
