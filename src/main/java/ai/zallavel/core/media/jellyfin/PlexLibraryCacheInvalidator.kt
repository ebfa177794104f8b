package ai.zallavel.core.media.jellyfin

/**
 * Narrow hook for invalidating the cached Plex library.
 */
interface PlexLibraryCacheInvalidator {
    /** Drop the cached library so the next read re-fetches. */
    fun invalidatePlexLibraryCache()
}
