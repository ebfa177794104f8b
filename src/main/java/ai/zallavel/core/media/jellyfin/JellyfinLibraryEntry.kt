/*
 * Models one movie, series or episode from a Jellyfin Items response and parses it from JSON.
 * fromJson maps Type to a Kind, reads Id and Name, and fills every other field only when it is
 * present, building UserState from the UserData object. The getters turn 100-ns ticks into
 * milliseconds and expand an episode's number range into EpisodeNumber values.
 */
package ai.zallavel.core.media.jellyfin

import java.time.Instant
import org.json.JSONObject

/** One enumerated library entry. */
data class JellyfinLibraryEntry(
    /** Jellyfin item id */
    val id: String,
    val kind: Kind,
    val name: String,
    val year: Int? = null,
    val path: String? = null,
    val providerIds: MediaProviderIds = MediaProviderIds(),
    val seriesId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val episodeEnd: Int? = null,
    val userState: UserState? = null,
    val runtimeTicks: Long? = null
) {
    enum class Kind(val raw: String) {
        MOVIE("Movie"), SERIES("Series"), EPISODE("Episode");

        companion object {
            /**
             * The match is exact and case-sensitive, so any other Type string gives null.
             */
            fun of(raw: String): Kind? = entries.firstOrNull { it.raw == raw }
        }
    }

    /** Jellyfin "UserData" subset. */
    data class UserState(
        val played: Boolean,
        val playCount: Int,
        val lastPlayed: Instant?,
        /** resume point, ticks → [positionMs] */
        val positionTicks: Long = 0L
    ) {
        /**
         * There are 10,000 ticks per millisecond, so 600,000,000 ticks gives 60,000 ms.
         */
        val positionMs: Int get() = (positionTicks / 10_000L).toInt()
    }

    /** RunTimeTicks (100 ns) → ms; 0 when the runtime is missing. */
    val durationMs: Int get() = ((runtimeTicks ?: 0L) / 10_000L).toInt()

    /** Episode numbers covered by this entry; null unless it is an episode with season and number. */
    val episodeNumbers: List<EpisodeNumber>?
        get() {
            val s = season ?: return null
            val e = episode ?: return null
            if (kind != Kind.EPISODE) return null
            // Cap the range at 100 episodes.
            val end = maxOf(e, minOf(episodeEnd ?: e, e + 99))
            // For example, e=3 with episodeEnd=5 gives [3,4,5]. A missing episodeEnd, or one below
            // e, gives only [e]. An episodeEnd of 500 stops at e+99.
            return (e..end).map { EpisodeNumber(s, it) }
        }

    companion object {
        /** One `Items` element; null for unknown Jellyfin types. */
        fun fromJson(row: JSONObject): JellyfinLibraryEntry? {
            // A missing or unrecognised Type skips the row with null instead of failing.
            val kind = Kind.of(str(row, "Type") ?: return null) ?: return null
            // A missing or empty Id means the response is malformed, so it throws.
            val id = str(row, "Id")?.takeIf { it.isNotEmpty() }
                ?: throw JellyfinClient.Failure.InvalidResponse("Items")
            // Name must be present but may be empty.
            val name = str(row, "Name") ?: throw JellyfinClient.Failure.InvalidResponse("Items")
            return JellyfinLibraryEntry(
                id = id,
                kind = kind,
                name = name,
                year = int(row, "ProductionYear"),
                path = str(row, "Path"),
                providerIds = MediaProviderIds.fromJellyfin(obj(row, "ProviderIds")),
                seriesId = str(row, "SeriesId"),
                season = int(row, "ParentIndexNumber"),
                episode = int(row, "IndexNumber"),
                episodeEnd = int(row, "IndexNumberEnd"),
                userState = obj(row, "UserData")?.let { u ->
                    UserState(
                        played = bool(u, "Played") ?: false,
                        playCount = int(u, "PlayCount") ?: 0,
                        lastPlayed = str(u, "LastPlayedDate")?.let { JellyfinDate.parse(it) },
                        positionTicks = long(u, "PlaybackPositionTicks") ?: 0L
                    )
                },
                runtimeTicks = long(row, "RunTimeTicks")
            )
        }
    }
}
