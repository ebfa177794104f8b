package ai.zallavel.core.rename

/**
 * Fetches the Sonarr history for [sonarrConnection], or null if the fetch fails.
 */
internal suspend fun sonarrTask(
    sonarr: SonarrServiceSeam,
    sonarrConnection: RenameSonarrConnection,
): List<RenameSonarrHistoryRecord>? = tryOrNull { sonarr.fetchHistory(sonarrConnection) }
