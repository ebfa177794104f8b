package ai.zallavel.core.pipeline

import java.time.Instant

/**
 * Plans whole-season Sonarr searches. Special episodes (season 0) are left out, and seasons whose
 * monitored episodes have not aired yet are kept apart from the ones that can be searched now.
 */
data class SeasonSearchPlan(
    /** Seasons with at least one monitored episode that has already aired. */
    val searchable: List<Int>,
    /** Seasons whose monitored episodes have not aired yet. */
    val notYetAired: List<Int>,
    /** The earliest upcoming air date among the not-yet-aired seasons. */
    val firstAiring: Instant?,
) {
    data class Episode(
        val season: Int,
        val monitored: Boolean,
        val hasFile: Boolean,
        val airDate: Instant?,
    )

    companion object {
        /**
         * A season is split on whether any of its monitored episodes has aired by [now].
         *
         * A season with no monitored episodes, or with any monitored episode that already has a file,
         * is not planned at all.
         */
        operator fun invoke(episodes: List<Episode>, now: Instant): SeasonSearchPlan {
            val searchable = mutableListOf<Int>()
            val notYetAired = mutableListOf<Int>()
            var firstAiring: Instant? = null
            // Sorted so the plan reads in season order whatever order the episodes came in.
            val seasons = episodes.filter { it.season > 0 }.groupBy { it.season }.keys.sorted()
            for (season in seasons) {
                val wanted = episodes
                    .filter { it.season == season }
                    .filter { it.monitored }
                if (wanted.isEmpty()) continue
                // A season is skipped as soon as any one monitored episode has a file, so a partly
                // downloaded season is never searched whole.
                if (!wanted.all { ep -> !ep.hasFile }) continue
                // An episode with no air date never counts as aired; an air date exactly equal to
                // now counts as aired.
                if (wanted.any { ep -> ep.airDate?.let { !it.isAfter(now) } == true }) {
                    searchable += season
                } else {
                    notYetAired += season
                    // Only seasons with nothing aired feed firstAiring, so a searchable season's
                    // upcoming episodes never set it.
                    for (date in wanted.mapNotNull { episode -> episode.airDate }) {
                        // Dates at or before now are ignored here; a season whose monitored
                        // episodes all lack air dates lands in notYetAired while leaving
                        // firstAiring null.
                        if (date.isAfter(now) && (firstAiring == null || date.isBefore(firstAiring))) {
                            firstAiring = date
                        }
                    }
                }
            }
            return SeasonSearchPlan(searchable, notYetAired, firstAiring)
        }
    }
}
