package ai.zallavel.core.net

/**
 * The host app's own nouns, read by the shared user-facing strings.
 */
object HostWording {
    /**
     * What the user's machine is called; defaults to the neutral "device".
     */
    @Volatile
    var deviceNoun: String = "device"

    /** What the host calls its secure store. */
    @Volatile
    var secureStore: String = "secure store"

    /** The secure store with a leading article, for use mid-sentence. */
    val theSecureStore: String get() = "the $secureStore"
    /**
     * Same article, capitalized, for the start of a sentence; both getters read the current
     * secureStore each time.
     */
    val theSecureStoreCapitalized: String get() = "The $secureStore"

    /**
     * Sets both nouns; each field is volatile on its own, so a reader can see one updated before
     * the other.
     */
    fun set(deviceNoun: String, secureStore: String) {
        this.deviceNoun = deviceNoun
        this.secureStore = secureStore
    }
}
