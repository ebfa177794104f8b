package ai.zallavel.core.viewmodels

/**
 * Platform seam that returns the TMDB ids of the TV shows in the Plex library.
 */
interface PlexLibraryTvIds {
    /**
     * Null when the library can't be read, which is distinct from an empty set.
     */
    suspend fun tvTmdbIds(): Set<Int>?
}
