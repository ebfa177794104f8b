package ai.zallavel.core.rename

/** Sonarr connectivity indicator. */
interface RenameSonarrConnection {
    /**
     * True while a Sonarr connection is available.
     */
    val isConnected: Boolean
}
