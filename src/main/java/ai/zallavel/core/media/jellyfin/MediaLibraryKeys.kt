package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.plex.PlexTokenSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Resolves TMDb ids to item keys on the active media server (Plex rating keys
 * or entries of the cached Jellyfin library index).
 */
class MediaLibraryKeys internal constructor(
    private val store: ActiveMediaServerStore,
    private val plexRatingKeys: PlexTokenSync,
    private val indexClient: JellyfinIndexServerClient,
    /** Invalidated on every server switch ([followActiveServer]). */
    private val libraryCache: PlexLibraryCacheInvalidator,
) {
    private val lock = Any()

    /** Last fetched Jellyfin library index; TMDb-keyed reads consult this. */
    private var jellyfin: JellyfinPublishedIndex? = null

    /** The key for [forTmdbId] on the ACTIVE server, or null when unknown. */
    fun itemKey(forTmdbId: Int): String? = when (val active = store.current) {
        is ActiveMediaServer.Plex -> plexRatingKeys.ratingKey(forTmdbId)
        is ActiveMediaServer.Jellyfin -> synchronized(lock) {
            val snapshot = jellyfin
            // An index cached for a different Jellyfin server is ignored, so a stale index never
            // answers for the newly active one.
            if (snapshot == null || snapshot.serverId != active.config.serverId) null
            else snapshot.movies[forTmdbId] ?: snapshot.series[forTmdbId]
        }
        ActiveMediaServer.None -> null
    }

    /**
     * The Jellyfin item id for [forTmdbId] from the cached index, when the
     * index belongs to the active Jellyfin server. This only reads the cache;
     * it never triggers a fetch.
     */
    fun jellyfinItemId(forTmdbId: Int, isMovie: Boolean): String? {
        val active = store.current as? ActiveMediaServer.Jellyfin ?: return null
        return synchronized(lock) {
            val snapshot = jellyfin
            // Same server check as in itemKey; a cached index from another server yields null
            // rather than a wrong id.
            if (snapshot == null || snapshot.serverId != active.config.serverId) null
            else if (isMovie) snapshot.movies[forTmdbId] else snapshot.series[forTmdbId]
        }
    }

    /**
     * Follow server switches: on every change of the active server, invalidate
     * the Plex library cache and reload the index, then run [then] on the same
     * scope. Only the first call subscribes.
     */
    fun followActiveServer(scope: CoroutineScope, then: (suspend () -> Unit)? = null) {
        synchronized(lock) {
            if (follower != null) return
            // The check and the assignment of follower happen under lock, so two concurrent first
            // calls cannot both subscribe.
            follower = scope.launch {
                store.didChange.collect {
                    libraryCache.invalidatePlexLibraryCache()
                    // The refresh runs in its own child job, so a slow fetch does not hold up
                    // invalidation for later server changes.
                    scope.launch { refreshFromServer(); then?.invoke() }
                }
            }
        }
    }

    private var follower: Job? = null

    suspend fun refreshFromServer() {
        val active = store.current as? ActiveMediaServer.Jellyfin
        // With no active Jellyfin server the cached index is cleared, so later reads return null.
        if (active == null) {
            setJellyfin(null)
            return
        }
        try {
            val index = indexClient.fetch()
            if (index != null) setJellyfin(index)
            else if (getJellyfinIndex()?.serverId != active.config.serverId) setJellyfin(null)
            AppLogger.info(
                "Jellyfin library index: " + (
                    index?.let { "${it.movies.size} movies, ${it.series.size} series" }
                        ?: "none published yet"
                )
            )
        } catch (e: Exception) {
            // Cancellation is propagated instead of being logged as a read failure, so the
            // coroutine still stops.
            rethrowIfCancelled(e)
            AppLogger.warning(
                "Could not read the household's Jellyfin library index: ${e.described}"
            )
        }
    }

    fun getJellyfinIndex(): JellyfinPublishedIndex? = synchronized(lock) { jellyfin }
    fun setJellyfin(index: JellyfinPublishedIndex?) = synchronized(lock) { jellyfin = index }
}
