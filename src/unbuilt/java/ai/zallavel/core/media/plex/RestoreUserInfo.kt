package ai.zallavel.core.media.plex

/**
 * Restores user info by fetching it again.
 */
private suspend fun PlexService.restoreUserInfo() {
    fetchUserInfo()
}
