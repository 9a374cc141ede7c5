package nl.garnerio.digitalewoonkamer

/**
 * Looked up on first access and cached after that. It throws if LivingRoomApplication.prefs is
 * still null at that moment.
 */
val prefs: Prefs by lazy {
    LivingRoomApplication.prefs!!
}
