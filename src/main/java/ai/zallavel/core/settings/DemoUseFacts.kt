package ai.zallavel.core.settings

/**
 * Snapshot of the user's real-data (non-demo) experience: which connection tests
 * have passed and how many real files were renamed.
 */
data class DemoUseFacts(
    /** Radarr connection test passed at least once in real mode. */
    val realRadarrConnected: Boolean,
    /** Sonarr connection test passed at least once in real mode. */
    val realSonarrConnected: Boolean,
    /** Prowlarr connection test passed at least once in real mode (Prowlarr backend). */
    val realProwlarrConnected: Boolean,
    /** Real (non-demo) files successfully renamed across all real-mode runs. */
    val realFilesRenamed: Long,
)
