package ai.zallavel.core.media.plex

/**
 * Whether the Plex app is installed on this device.
 */
fun interface PlexAppProbe {
    /**
     * Being a fun interface, any lambda can supply the answer.
     */
    fun isPlexInstalled(): Boolean
}
