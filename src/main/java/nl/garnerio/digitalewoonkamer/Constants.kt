/*
 * String keys: an incoming-call notification channel id and the three managed-restriction names
 * read by ManagedConfigReceiver.
 */
package nl.garnerio.digitalewoonkamer

object Constants {

    const val CHANNEL_INCOMING_CALL = "incoming_call"

    const val RESTR_LIVINGROOM_UUID = "restr_digital_livingroom_uuid"
    const val RESTR_LIVINGROOM_URL = "restr_digital_livingroom_url"
    const val RESTR_OCCUPANT = "restr_occupant"
}
