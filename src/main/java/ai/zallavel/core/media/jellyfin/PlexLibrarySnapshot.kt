package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexTransport
import ai.zallavel.core.net.HostWording
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.time.Instant

/**
 * A library read from the signed-in user's Plex server: movies with their providers' ids and
 * file paths, shows with their providers' ids, and the episodes that belong to those shows.
 */
data class PlexLibrarySnapshot(
    val movies: MutableList<Movie> = mutableListOf(),
    val shows: MutableMap<String, Show> = HashMap(),   // keyed by Plex ratingKey
    val episodes: MutableList<Episode> = mutableListOf(),
) {
    /** A movie with the TMDB/TVDB ids its Plex metadata carries. */
    data class Movie(
        /** Every file path Plex lists for the movie. */
        val paths: List<String>,
        val ids: MediaProviderIds,
        val title: String,
        val watched: Boolean,
        val lastViewed: Instant?,
        /** Plex's own id for the item. */
        val ratingKey: String = "",
        /** The resume point, in ms; 0 when nothing was watched. */
        val viewOffsetMs: Int = 0,
        val durationMs: Int = 0,
    )

    /** A show; file paths live on its episodes, which each carry their own. */
    data class Show(val ids: MediaProviderIds, val title: String)

    data class Episode(
        /** Plex's own id for the episode. */
        val ratingKey: String,
        /** The show's `ratingKey` — which [Show] this episode belongs to. */
        val showKey: String,
        val paths: List<String>,
        val watched: Boolean,
        val lastViewed: Instant?,
        val season: Int? = null,
        val episode: Int? = null,
        /** The resume point, in ms; 0 when nothing was watched. */
        val viewOffsetMs: Int = 0,
        val durationMs: Int = 0,
    )

    /** Why a Plex library could not be read. */
    sealed class Failure(message: String) : Exception(message) {
        class NotSignedIn : Failure(
            "ZallaVel is not signed in to Plex on this ${HostWording.deviceNoun}",
        )
        class Http(val code: Int) : Failure("Plex answered HTTP $code")
        class Unreadable(val what: String) : Failure("Plex's answer to $what could not be read")
    }

    /**
     * The owner's ids with their paths, projected to [KnownMediaIds]. A movie contributes its own
     * paths; an episode does not carry its show's ids, so its file is looked up in the index to
     * find its series, and each series is recorded at its folder with the ids most of its
     * episodes agree on.
     */
    fun knownIds(index: JellyfinLibraryIndex): KnownMediaIds {
        val known = KnownMediaIds()
        for (movie in this.movies) {
            for (path in movie.paths) {
                known.record(movie.ids, path, KnownMediaIds.Source.PLEX)
            }
        }
        val votes = HashMap<String, HashMap<MediaProviderIds, Int>>()
        for (episode in this.episodes) {
            val showIds = this.shows[episode.showKey]?.ids ?: continue
            // A show with neither a TMDB nor a TVDB id would only add empty votes, so its episodes
            // are left out of the tally.
            if (showIds.isEmpty) continue
            for (path in episode.paths) {
                // Votes are keyed by Jellyfin series, not by Plex show, so two Plex shows whose
                // files land in one series compete for that series, and one show split across
                // series votes in each.
                val ref = index.episodesByPath[MediaPath.key(path)] ?: continue   // an episode Jellyfin knows none of
                val seriesId = ref.seriesId ?: continue
                // One vote per episode file for its show's ids, per Jellyfin series.
                votes.getOrPut(seriesId) { HashMap() }[showIds] =
                    (votes[seriesId]?.get(showIds) ?: 0) + 1
            }
        }
        for ((seriesId, tally) in votes) {
            // A series Jellyfin lists without a folder path is skipped; its votes are dropped, not
            // recorded elsewhere.
            val dir = index.title(seriesId)?.path ?: continue
            // The majority set; ties broken toward the larger TMDB id.
            val winner = tally.entries.maxWithOrNull(
                compareBy<Map.Entry<MediaProviderIds, Int>> { it.value }.thenBy { it.key.tmdb ?: 0 },
            )?.key ?: continue
            known.record(winner, dir, KnownMediaIds.Source.PLEX)
        }
        return known
    }

    companion object {
        /** Reads through the Plex server the user has selected, with the current auth token. */
        suspend fun readLive(
            plex: PlexService,
            transport: PlexTransport,
        ): PlexLibrarySnapshot {
            val server = plex.selectedServer.value ?: throw Failure.NotSignedIn()
            val token = plex.currentAuthToken ?: throw Failure.NotSignedIn()
            // A base URL that cannot be parsed is treated as not signed in, so callers see one
            // failure for every unusable server setup.
            server.baseUrl.toHttpUrlOrNull() ?: throw Failure.NotSignedIn()
            return read(baseUrl = server.baseUrl, token = token, transport = transport)
        }

        suspend fun read(
            baseUrl: String,
            token: String,
            transport: PlexTransport,
        ): PlexLibrarySnapshot {
            val sections = readContainer(baseUrl, transport, token, "/library/sections")
                .objects("Directory").orEmpty()
            val out = PlexLibrarySnapshot()
            for (section in sections) {
                // A section without a key cannot be addressed, so it is skipped.
                val key = section.str("key") ?: continue
                // Section types other than movie and show, such as music or photo, are ignored.
                when (section.str("type")) {
                    "movie" -> for (item in readContainer(baseUrl, transport, token, "/library/sections/$key/all",
                        listOf("type" to "1", "includeGuids" to "1")).objects("Metadata").orEmpty()) {
                        out.movies += Movie(
                            paths = readPaths(item),
                            ids = readIds(item),
                            title = item.str("title").orEmpty(),
                            watched = (item.int("viewCount") ?: 0) > 0,
                            lastViewed = readViewed(item),
                            ratingKey = item.str("ratingKey").orEmpty(),
                            viewOffsetMs = item.int("viewOffset") ?: 0,
                            durationMs = item.int("duration") ?: 0,
                        )
                    }
                    "show" -> {
                        // Shows are read before episodes so their ids are in the map when episodes
                        // are matched; episodes whose show lies outside this section find no entry
                        // there and are skipped in knownIds.
                        for (item in readContainer(baseUrl, transport, token, "/library/sections/$key/all",
                            listOf("type" to "2", "includeGuids" to "1")).objects("Metadata").orEmpty()) {
                            val ratingKey = item.str("ratingKey") ?: continue
                            out.shows[ratingKey] = Show(ids = readIds(item), title = item.str("title").orEmpty())
                        }
                        // All episodes of the section in one fetch: their parents' ids come from
                        // the show map above, so no per-show round trip is needed.
                        for (item in readContainer(baseUrl, transport, token, "/library/sections/$key/all",
                            listOf("type" to "4")).objects("Metadata").orEmpty()) {
                            val ratingKey = item.str("ratingKey") ?: continue
                            // An episode without a show key is dropped: knownIds can only place it
                            // through its show's ids.
                            val showKey = item.str("grandparentRatingKey") ?: continue
                            out.episodes += Episode(
                                ratingKey = ratingKey,
                                showKey = showKey,
                                paths = readPaths(item),
                                watched = (item.int("viewCount") ?: 0) > 0,
                                lastViewed = readViewed(item),
                                season = item.int("parentIndex"),   // Plex's "season" is "parentIndex"
                                episode = item.int("index"),
                                viewOffsetMs = item.int("viewOffset") ?: 0,
                                durationMs = item.int("duration") ?: 0,
                            )
                        }
                    }
                }
            }
            return out
        }

        /** Fetches [path] from the server and returns the answer's `MediaContainer` object. */
        private suspend fun readContainer(
            baseUrl: String,
            transport: PlexTransport,
            token: String,
            path: String,
            query: List<Pair<String, String>> = emptyList(),
        ): JSONObject {
            val url = baseUrl.toHttpUrlOrNull()?.newBuilder()?.apply {
                // encodedPath replaces the whole path, so a base URL served under a sub-path loses
                // that prefix.
                encodedPath(path)
                if (query.isNotEmpty()) {
                    // A given query replaces whatever query the base URL carried.
                    this.query(null)
                    for ((k, v) in query) addQueryParameter(k, v)
                }
            }?.build() ?: throw Failure.Unreadable(path)
            val response = transport.get(
                url.toString(),
                mapOf("Accept" to "application/json", "X-Plex-Token" to token),
                120.0,
            )
            // Any status outside 2xx ends the whole read; sections already fetched are discarded,
            // not returned in part.
            if (response.status !in 200..299) throw Failure.Http(response.status)
            // A body that does not parse, or lacks MediaContainer, fails with the path that was
            // asked for.
            return parseObject(response.text)?.obj("MediaContainer") ?: throw Failure.Unreadable(path)
        }

        private fun readIds(item: JSONObject): MediaProviderIds {
            var tmdb: Int? = null
            var tvdb: Int? = null
            for (guid in item.objects("Guid").orEmpty()) {
                val id = guid.str("id") ?: continue
                if (id.startsWith("tmdb://")) tmdb = id.drop(7).toIntOrNull()
                if (id.startsWith("tvdb://")) tvdb = id.drop(7).toIntOrNull()
            }
            return MediaProviderIds(tmdb, tvdb)
        }

        private fun readPaths(item: JSONObject): List<String> =
            item.objects("Media").orEmpty().flatMap { it.objects("Part").orEmpty() }.mapNotNull { it.str("file") }

        private fun readViewed(item: JSONObject): Instant? =
            item.int("lastViewedAt")?.let { Instant.ofEpochSecond(it.toLong()) }
    }
}
