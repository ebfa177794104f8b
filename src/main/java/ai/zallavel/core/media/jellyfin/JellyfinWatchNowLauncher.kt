package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.UrlOpener

/**
 * Launches **Watch Now** for one title.
 *
 * It joins a TMDB id to its Jellyfin item, picks the destination
 * (Swiftfin or the web client), asks for the next episode when it's a
 * series, and hands the resulting URL to [UrlOpener].
 */
class JellyfinWatchNowLauncher(
    private val store: ActiveMediaServerStore,
    private val keys: MediaLibraryKeys,
    private val connections: JellyfinConnectionStore,
    private val keychain: JellyfinKeychain,
    private val http: MediaHttp,
    private val opener: UrlOpener,
) {

    /**
     * Open **Watch Now** for one title. Returns a problem to surface, or null
     * when the title was opened.
     */
    suspend fun open(tmdbId: Int, isMovie: Boolean, title: String): JellyfinWatchNowProblem? {
        // A non-Jellyfin active server ends here with no library lookup or logging.
        val config = (store.current as? ActiveMediaServer.Jellyfin)?.config
            ?: return JellyfinWatchNowProblem.Failed(
                "The household isn't using Jellyfin right now.",
            )
        val itemId = keys.jellyfinItemId(tmdbId, isMovie)
        if (itemId == null) {
            AppLogger.warning(
                "[JellyfinWatchNow] No Jellyfin item for TMDB $tmdbId " +
                    "(${if (isMovie) "movie" else "series"}) '$title'",
            )
            // Falls back to an empty message if the NotInLibrary failure carries none.
            return JellyfinWatchNowProblem.Failed(JellyfinWatchNow.Failure.NotInLibrary().message ?: "")
        }
        return try {
            // The next-up lookup needs the signed-in user, and is only offered
            // when that connection belongs to the active server.
            val connection = connections.current
            // Stays null when no connection is signed in or it belongs to another server; the
            // series then opens without a next-episode lookup.
            val nextUp: (suspend (String, String) -> String?)? =
                if (connection != null && connection.config.serverId == config.serverId) {
                    { base: String, seriesId: String ->
                        JellyfinClient(base, config.serverId, http, keychain)
                            .nextUp(seriesId, connection.userId)
                    }
                } else {
                    null
                }
            // The series flag is the inverse of isMovie; null and false are passed for the
            // remaining options as they stand.
            val destination = JellyfinWatchNow.destination(
                itemId,
                !isMovie,
                config,
                null,
                false,
                http,
                nextUp,
            )
            val opened = opener.open(destination.url)
            val route = if (destination is JellyfinWatchNow.Destination.Swiftfin) {
                "Swiftfin"
            } else {
                "the web client"
            }
            // A refused open is a shown problem, not an exception, so the catch below never sees
            // it.
            if (opened) {
                AppLogger.info("[JellyfinWatchNow] Opened '$title' in $route: ${destination.url}")
                null
            } else {
                AppLogger.warning("[JellyfinWatchNow] The system refused to open $route for '$title'")
                JellyfinWatchNowProblem.Failed("Couldn't open $route for $title.")
            }
        } catch (e: Exception) {
            // Coroutine cancellation must propagate, so it is rethrown here instead of being
            // turned into a Failed problem.
            rethrowIfCancelled(e)
            AppLogger.warning("[JellyfinWatchNow] '$title': ${e.described}")
            // The same description is logged and shown, so any thrown Exception still yields a
            // Failed result.
            JellyfinWatchNowProblem.Failed(e.described)
        }
    }
}
