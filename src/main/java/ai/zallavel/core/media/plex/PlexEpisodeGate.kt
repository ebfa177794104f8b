package ai.zallavel.core.media.plex

/**
 * Pure policy core for the Plex side of the duplicate-download decision on the
 * episode auto-search path.
 */
object PlexEpisodeGate {
    /** Consecutive unmonitor failures after which a skip counts as confirmed anyway. */
    const val MAX_UNMONITOR_FAILURES = 5

    /** Whether a skip is a confirmed dedupe once Plex has already confirmed membership.
     *
     *  [unmonitored] = whether Sonarr accepted the unmonitor. [failures] = the per-key
     *  consecutive-failure count after this attempt. Confirmed iff Sonarr accepted, or
     *  [failures] ≥ [MAX_UNMONITOR_FAILURES]. */
    fun confirmsAfterSkip(unmonitored: Boolean, failures: Int): Boolean =
        unmonitored || failures >= MAX_UNMONITOR_FAILURES

    /** What the cached Plex data says about one episode. Only [IN_PLEX] is decisive;
     *  [NOT_CACHED] means the cache holds nothing for the show. */
    enum class CachedVerdict {
        /**
         * Only this value lets a caller skip the download; the other two both fall through to a
         * live check.
         */
        IN_PLEX,
        NOT_IN_PLEX,
        NOT_CACHED,
    }

    /** Decide an episode from the cache alone. A show without a valid id (`sonarrId <= 0`),
     *  without a known ratingKey, or without a cached episode list is [CachedVerdict.NOT_CACHED]. */
    fun cachedVerdict(
        sonarrId: Int,
        season: Int,
        episode: Int,
        showRatingKeys: Map<Int, String>,
        episodeCache: Map<String, List<PlexEpisodeInfo>>,
    ): CachedVerdict {
        // Ids of zero or below never reach the map lookup, so a stray key stored under 0 cannot
        // produce a verdict.
        if (sonarrId <= 0) return CachedVerdict.NOT_CACHED
        val key = showRatingKeys[sonarrId] ?: return CachedVerdict.NOT_CACHED
        val episodes = episodeCache[key] ?: return CachedVerdict.NOT_CACHED
        // Matches on season and episode numbers only; an entry with a null ratingKey still counts
        // as present.
        val present = episodes.any { it.seasonNumber == season && it.episodeNumber == episode }
        return if (present) CachedVerdict.IN_PLEX else CachedVerdict.NOT_IN_PLEX
    }
}
