package ai.zallavel.core.media.jellyfin

import java.time.Instant
import org.json.JSONObject

/**
 * A title whose playback progress is being carried from one server to
 * another, with enough identity (TMDB id, kind, season, episode) to
 * re-match it on the target.
 */
data class PlacedItem(
    val tmdbId: Int,
    val isMovie: Boolean,
    val season: Int?,
    val episode: Int?,
    val title: String,
    val positionMs: Int,
    val durationMs: Int,
    val lastActivity: Instant,
) {
    /** Key over kind + season + episode so movies and TV never collide. */
    val key: String
        get() = if (isMovie) "m$tmdbId" else "s$tmdbId-${season ?: -1}-${episode ?: -1}"

    /**
     * JSON shape with dates in seconds since the 2001-01-01 reference
     * date; season and episode are left out when absent.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("tmdbId", tmdbId)
        put("isMovie", isMovie)
        // Omitting null season or episode keeps fromJson reading them back as null rather than as
        // a value.
        season?.let { put("season", it) }
        episode?.let { put("episode", it) }
        put("title", title)
        put("positionMs", positionMs)
        put("durationMs", durationMs)
        // Stored relative to the reference date, so an Instant at 2001-01-01T00:00:00Z writes 0.0
        // and the Unix epoch writes -978307200.0.
        put("lastActivity", toReferenceSeconds(lastActivity))
    }

    /**
     * A round trip through toJson and fromJson keeps every field, at millisecond precision for
     * lastActivity.
     */
    companion object {
        /** Seconds between the Unix epoch and 2001-01-01T00:00:00Z. */
        const val REFERENCE_DATE_OFFSET = 978_307_200.0

        /**
         * Works at millisecond precision; anything finer in the Instant is dropped before
         * dividing, e.g. 1.5 s past the reference date gives 1.5.
         */
        fun toReferenceSeconds(instant: Instant): Double =
            instant.toEpochMilli() / 1000.0 - REFERENCE_DATE_OFFSET

        /**
         * Inverse of toReferenceSeconds; the product is truncated toward zero by toLong, so
         * sub-millisecond fractions are lost on the way back.
         */
        fun fromReferenceSeconds(seconds: Double): Instant =
            Instant.ofEpochMilli(((seconds + REFERENCE_DATE_OFFSET) * 1000.0).toLong())

        /** Null when any required field is missing. */
        fun fromJson(json: JSONObject): PlacedItem? {
            return PlacedItem(
                tmdbId = json.int("tmdbId") ?: return null,
                isMovie = json.bool("isMovie") ?: return null,
                season = json.int("season"),
                episode = json.int("episode"),
                title = json.str("title") ?: return null,
                positionMs = json.int("positionMs") ?: return null,
                durationMs = json.int("durationMs") ?: return null,
                lastActivity = fromReferenceSeconds(json.double("lastActivity") ?: return null),
            )
        }
    }
}
