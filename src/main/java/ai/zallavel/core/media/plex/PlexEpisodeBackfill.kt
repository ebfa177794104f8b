package ai.zallavel.core.media.plex

/** Picks the timestamp a Plex watched mark is stamped with. */
object PlexEpisodeBackfill {
    /**
     * The timestamp to stamp a Plex mark, in epoch seconds. A backfill mark
     * carrying a source epoch that lies before [now] is stamped with that epoch;
     * everything else is stamped with [now].
     */
    fun eventTimestamp(addedAt: Double?, isBackfill: Boolean, now: Double = System.currentTimeMillis() / 1000.0): Double {
        // A source epoch equal to or later than now is replaced by now, so only strictly earlier
        // backfill times are kept.
        if (isBackfill && addedAt != null && !(addedAt >= now)) return addedAt
        return now
    }
}
