package ai.zallavel.core.media.plex

import ai.zallavel.core.server.WatchProgressRecord

// MARK: Items and IDs

/**
 * Turns Plex resume rows into [Item]s and then into [WatchProgressRecord]s
 * ([PlexContinueWatchingMirror.records]).
 */
object PlexContinueWatchingMirror {

    /** One resume row with the Plex lookup keys a TMDB ID resolves against. */
    data class Item(
        /** Plex row identifier. */
        val ratingKey: String,
        val isMovie: Boolean,
        /** Movie: its own key. Episode: the grandparent show row's key. */
        val titleRatingKey: String,
        val title: String,
        val seasonNumber: Int?,
        val episodeNumber: Int?,
        val positionMs: Int,
        val durationMs: Int,
        /** The row's `lastViewedAt`, or its `addedAt` when missing (epoch seconds, as a double). */
        val lastViewedAt: Double,
        /** IDs Plex carries on the row itself (filled for movies only). */
        val tmdbId: Int?,
        val imdbId: String?,
    )

    /**
     * External IDs parsed from a row's `Guid` entries, whose `id` values carry a
     * `scheme://` prefix.
     */
    data class ExternalIds(val tmdb: Int?, val imdb: String?, val tvdb: Int?)

    fun externalIds(guids: List<Map<String, Any?>>): ExternalIds {
        var tmdb: Int? = null
        var imdb: String? = null
        var tvdb: Int? = null
        for (guid in guids) {
            val id = guid.str("id") ?: continue
            when {
                // A later Guid of the same scheme overwrites an earlier one; a non-numeric tmdb or
                // tvdb value sets it back to null.
                id.startsWith("tmdb://") -> tmdb = id.removePrefix("tmdb://").toIntOrNull()
                id.startsWith("imdb://") -> imdb = id.removePrefix("imdb://")
                id.startsWith("tvdb://") -> tvdb = id.removePrefix("tvdb://").toIntOrNull()
            }
        }
        return ExternalIds(tmdb, imdb, tvdb)
    }

    // MARK: Mapping

    /** Maps movie and episode rows to [Item]s; rows missing a required field are skipped. */
    fun items(metadata: List<Map<String, Any?>>): List<Item> = metadata.mapNotNull { m ->
        val type = m.str("type")
        // Other row types, such as shows or seasons, yield no item.
        if (type != "movie" && type != "episode") return@mapNotNull null
        val ratingKey = m.str("ratingKey") ?: return@mapNotNull null
        val ids = externalIds(m.objects("Guid") ?: emptyList())
        if (type == "movie") {
            val title = m.str("title") ?: return@mapNotNull null
            Item(
                ratingKey, true, ratingKey, title, null, null,
                number(m["viewOffset"]), number(m["duration"]), viewedAt(m), ids.tmdb, ids.imdb,
            )
        } else {
            val show = m.str("grandparentRatingKey") ?: return@mapNotNull null
            val showTitle = m.str("grandparentTitle") ?: return@mapNotNull null
            // Only Int values are accepted here, so a season or episode number stored as another
            // Number type drops the row.
            val season = m["parentIndex"] as? Int ?: return@mapNotNull null
            val episode = m["index"] as? Int ?: return@mapNotNull null
            Item(
                ratingKey, false, show, showTitle, season, episode,
                number(m["viewOffset"]), number(m["duration"]), viewedAt(m), null, null,
            )
        }
    }

    // ── internals ──
    private fun number(value: Any?): Int = (value as? Number)?.toInt() ?: 0

    /**
     * A non-Int lastViewedAt falls through to addedAt, then to 0, for example 1700000000 becomes
     * 1700000000.0.
     */
    private fun viewedAt(m: Map<String, Any?>): Double = (m["lastViewedAt"] as? Int ?: m["addedAt"] as? Int ?: 0).toDouble()

    // MARK: Records

    /**
     * Builds one record per item whose TMDB ID is known (on the item or via its
     * title rating key); only the first record per record id is kept.
     */
    fun records(
        items: List<Item>,
        tmdbByTitleRatingKey: Map<String, Int>,
        userId: String,
        now: Double = System.currentTimeMillis() / 1000.0,
    ): List<WatchProgressRecord> {
        // Scoped to one call, so duplicates are only removed within this items list.
        val seen = HashSet<String>()
        return items.mapNotNull { item ->
            val tmdbId = item.tmdbId ?: tmdbByTitleRatingKey[item.titleRatingKey] ?: return@mapNotNull null
            val record = WatchProgressRecord(
                tmdbId, if (item.isMovie) "movie" else "series",
                item.seasonNumber, item.episodeNumber, item.ratingKey, item.positionMs,
                item.durationMs, item.title, userId, item.lastViewedAt, now,
            )
            // The earliest item in list order keeps the record id, so callers control which
            // duplicate survives by sorting first.
            if (seen.add(record.recordId)) record else null
        }
    }
}
