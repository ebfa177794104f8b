package ai.zallavel.core.rename

/**
 * Fetches the Radarr history for [radarrConnection], or null if the fetch fails.
 */
internal suspend fun radarrTask(
    radarr: RadarrServiceSeam,
    radarrConnection: RenameRadarrConnection,
): List<RenameRadarrHistoryRecord>? = tryOrNull { radarr.fetchHistory(radarrConnection) }
