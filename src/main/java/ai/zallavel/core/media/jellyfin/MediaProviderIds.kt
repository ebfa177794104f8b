package ai.zallavel.core.media.jellyfin

import org.json.JSONObject

/** A title's TMDb/TVDb ids. */
data class MediaProviderIds(
    val tmdb: Int? = null,
    val tvdb: Int? = null,
) {
    /** Values [known] supplies take precedence. */
    fun overriddenBy(known: MediaProviderIds): MediaProviderIds =
        MediaProviderIds(known.tmdb ?: tmdb, known.tvdb ?: tvdb)

    /**
     * True when neither id is present; toJson then yields an empty object.
     */
    val isEmpty: Boolean get() = tmdb == null && tvdb == null

    /** Only present ids are written. */
    fun toJson(): JSONObject = JSONObject().apply {
        // Absent ids are left out rather than written as null, so fromJson reads them back as
        // null.
        tmdb?.let { put("tmdb", it) }
        tvdb?.let { put("tvdb", it) }
    }

    companion object {
        /** Jellyfin ProviderIds dictionary → tmdb/tvdb ints. */
        fun fromJellyfin(json: JSONObject?): MediaProviderIds = MediaProviderIds(
            tmdb = positiveIntOrNull(json, "Tmdb"),
            tvdb = positiveIntOrNull(json, "Tvdb"),
        )

        /** Reads the [toJson] shape. */
        fun fromJson(json: JSONObject): MediaProviderIds =
            MediaProviderIds(tmdb = json.int("tmdb"), tvdb = json.int("tvdb"))

        /**
         * Ids that are absent, non-numeric, zero or negative all become null.
         */
        private fun positiveIntOrNull(json: JSONObject?, key: String): Int? =
            json?.str(key)?.toIntOrNull()?.takeIf { it > 0 }
    }
}
