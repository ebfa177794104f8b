package ai.zallavel.core.media.plex

/**
 * Restores the server list by fetching it again.
 */
private suspend fun PlexService.restoreServers() {
    fetchServers()
}
