package ai.zallavel.core.rename

/**
 * Minimal view of a Sonarr connection: only the fields the rename
 * coordinator reads.
 */
interface CoordinatorSonarrConnection {
    val unmonitorAfterPlex: Boolean?
    val upgradeExistingFiles: Boolean?
    val isConnected: Boolean
    /**
     * Plain string with no fixed set of values shown here; it is compared as text.
     */
    val effectiveAnimePreference: String
}
