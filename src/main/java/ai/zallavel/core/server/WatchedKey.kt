package ai.zallavel.core.server

import java.util.Locale
import org.json.JSONObject

data class WatchedKey(val tmdbId: Int, val family: Family) {

    /** [tmdbId] paired with the media type it was written under. */
    constructor(tmdbId: Int, mediaType: String) : this(tmdbId, family(mediaType))

    /** `<wire>-<tmdb>` storage form of this key. */
    val storageKey: String
        get() = "${family.wire}-$tmdbId"

    /** The `item` object the watched-status API expects. */
    val serverItem: JSONObject
        get() = JSONObject().put("tmdb_id", tmdbId).put("media_type", family.wire)

    /** The watched-status record-id this key uses for an owner. */
    fun recordId(userId: String): String = "watched-${family.wire}-$tmdbId-$userId"

    companion object {
        /** Only a literal "movie" maps to Movie; anything else is a series. */
        fun family(mediaType: String): Family =
            if (mediaType.trim().lowercase(Locale.ROOT) == Family.MOVIE.wire) Family.MOVIE else Family.SERIES

        /** Parses a [storageKey] back into a key; null when it can't be parsed. */
        fun parse(storageKey: String): WatchedKey? {
            // Wire prefixes don't overlap, so at most one family matches; "movie-12" parses to
            // MOVIE 12, "movie-x" to null.
            val family = Family.entries.firstOrNull { storageKey.startsWith("${it.wire}-") } ?: return null
            val tmdbId = storageKey.removePrefix("${family.wire}-").toIntOrNull() ?: return null
            return WatchedKey(tmdbId, family)
        }

        /** Reads a watched item from a watched-status API `item` object. */
        fun fromServerItem(item: JSONObject): WatchedKey? {
            val tmdbId = Json.int(item, "tmdb_id") ?: return null
            val wire = Json.string(item, "media_type") ?: return null
            // Unlike family(mediaType), an unknown wire value is rejected here rather than treated
            // as a series.
            val family = Family.entries.firstOrNull { it.wire == wire } ?: return null
            return WatchedKey(tmdbId, family)
        }
    }

    /**
     * The wire strings are shared by storage keys, server items and record ids, so renaming one
     * changes all three.
     */
    enum class Family(val wire: String) {
        MOVIE("movie"),
        SERIES("series"),
    }
}
