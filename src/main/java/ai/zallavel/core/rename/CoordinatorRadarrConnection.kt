package ai.zallavel.core.rename

/**
 * Minimal view of a Radarr connection: only the fields the rename
 * coordinator reads.
 */
interface CoordinatorRadarrConnection {
    val isConnected: Boolean
    /**
     * Null means the setting is unset, which is distinct from an explicit false.
     */
    val unmonitorAfterPlex: Boolean?
    val upgradeExistingFiles: Boolean?
}
