package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.ArrTimestamp
import java.time.Instant

/**
 * Turns Sonarr's search results into the wording that explains why a tracked
 * episode was not grabbed.
 *
 * No I/O.
 */
object EpisodeSearchOutcome {

    enum class Category(val rawValue: String) {
        alreadyQueued("alreadyQueued"),
        quality("quality"),
        seeders("seeders"),
        audio("audio"),
        notThisEpisode("notThisEpisode"),
        blocklisted("blocklisted"),
        other("other");

        /**
         * Breaks ties in the tally; higher wins.
         */
        val priority: Int
            get() = when (this) {
                alreadyQueued -> 6
                quality -> 5
                audio -> 4
                seeders -> 3
                notThisEpisode -> 2
                blocklisted -> 1
                other -> 0
            }

        companion object {
            fun fromRaw(raw: String?): Category? = entries.firstOrNull { it.rawValue == raw }
        }
    }

    /** A release lifted from Sonarr's interactive search, reduced to what the wording needs. */
    data class Release(val rejected: Boolean, val reasons: List<String>)

    /**
     * True if the tracked episode has been searched for since `since`,
     * allowing five seconds of slack.
     */
    fun searchHasRun(lastSearchTime: String?, since: Instant): Boolean {
        val searched = lastSearchTime?.let(::parseDate) ?: return false
        /**
         * Five seconds of slack absorb clock or rounding differences, e.g. since 12:00:05 accepts
         * a search stamped 12:00:00. An unparseable time counts as not searched.
         */
        return !searched.isBefore(since.minusSeconds(5))
    }

    /**
     * Why a tracked episode was never grabbed, from Sonarr's interactive search,
     * in terms of what is actually wrong.
     *
     * When Sonarr found no release at all, the answer is that nothing was found
     * yet and it will be searched for again.
     */
    fun unfulfilledReason(tag: String, releases: List<Release>): String {
        if (releases.isEmpty()) {
            return "No releases were found for $tag. It will be searched for again automatically."
        }
        // Drops releases rejected for another series or an unrequested episode, so the count only
        // includes releases for this episode.
        val candidates = releases.filterNot { isNoise(it.reasons) }
        if (candidates.isEmpty()) {
            return "No releases for $tag were found, only ones for other episodes or shows. " +
                "It will be searched for again automatically."
        }

        val count = candidates.size
        val found = "$count release" + (if (count == 1) " was" else "s were") + " found for $tag"
        // Any release that was not rejected means Sonarr could still grab it, so no rejection
        // reason is reported.
        if (candidates.any { !it.rejected }) {
            return "$found, but none could be picked up yet. Sonarr will keep trying."
        }

        // Only the releases with the fewest rejection reasons are tallied, since they came closest
        // to being grabbed. Never null here because candidates is not empty.
        val fewest = candidates.minOfOrNull { it.reasons.size } ?: 0
        val tally = buildMap<Category, Int> {
            for (release in candidates) {
                if (release.reasons.size == fewest) {
                    for (reason in release.reasons) {
                        // Each reason is categorised on its own, so a release with two reasons
                        // adds one to each category.
                        val category = category(listOf(reason))
                        put(category, (this[category] ?: 0) + 1)
                    }
                }
            }
        }
        // Most tallied category wins; a tie in count goes to the higher priority, so with an empty
        // tally alreadyQueued would win, not other.
        var dominant = Category.entries.maxWithOrNull(
            compareBy<Category>({ tally[it] ?: 0 }, { it.priority })
        ) ?: Category.other

        // If audio wins the tally but one of the least-rejected releases was
        // turned down only for seeders, report seeders instead.
        if (dominant == Category.audio) {
            // True when some least-rejected release has only seeder reasons, meaning enough
            // seeders alone would have let it through.
            val missingTooFewSeeders = candidates.any { release ->
                release.reasons.size == fewest &&
                    release.reasons.all { category(listOf(it)) == Category.seeders }
            }
            if (missingTooFewSeeders) dominant = Category.seeders
        }

        return when (dominant) {
            Category.alreadyQueued -> "$found, but a copy is already in Sonarr's queue."

            Category.quality -> "$found, but none match the quality settings."

            // Names Sonarr's seeder minimum when the reasons agree on one.
            Category.seeders -> {
                // Reads the minimum only from the least-rejected releases; if they name two
                // different minimums, or none, the generic wording is used.
                sonarrSeederMinimum(candidates.filter { it.reasons.size == fewest })?.let { minimum ->
                    "$found, but none have the $minimum seeder" +
                        (if (minimum == 1) "" else "s") + " Sonarr requires."
                } ?: "$found, but none have enough seeders."
            }

            Category.audio -> "$found, but none match your configured audio preference."

            Category.notThisEpisode -> "$found, but only as a full season pack."

            Category.blocklisted -> "$found, but all were rejected before."

            Category.other -> "$found, but Sonarr turned all of them down."
        }
    }

    /**
     * The seeder floor Sonarr applied, read from its own rejection reasons.
     *
     * Null unless the reasons name exactly one minimum.
     */
    fun sonarrSeederMinimum(releases: List<Release>): Int? =
        releases.flatMap { it.reasons }
            .mapNotNull { reason ->
                minimumSeeders.find(reason)?.value
                    ?.let { digits.find(it)?.value?.toIntOrNull() }
            }
            .distinct()
            .let { found -> found.singleOrNull() }

    /**
     * Case-insensitive; the second regex then pulls the number out of the matched text, e.g.
     * "Minimum seeders: 5" gives 5.
     */
    private val minimumSeeders = Regex("(?i)minimum seeders:\\s*\\d+")
    private val digits = Regex("\\d+")

    /**
     * A summary of how many requested episodes of one season were not grabbed,
     * followed by one sample episode and its reason.
     */
    fun seasonReason(
        seasonLabel: String,
        ungrabbed: Int,
        requested: Int,
        sampleTag: String,
        sampleReason: String,
    ): String {
        val summary = when {
            // Checked first so a single episode never reads as "None of the 1".
            requested == 1 -> "The requested episode in $seasonLabel was not grabbed."
            ungrabbed == requested -> "None of the $requested requested episodes in $seasonLabel were grabbed."
            else -> "$ungrabbed of the $requested requested episodes in $seasonLabel were not grabbed."
        }
        return "$summary $sampleTag: $sampleReason"
    }

    /** Whether the reasons only concern other series or episodes that weren't requested. */
    fun isNoise(reasons: List<String>): Boolean {
        // Reasons are joined and lowercased so the checks match regardless of case or which reason
        // holds the phrase.
        val text = reasons.joinToString(" ").lowercase()
        return "unknown series" in text || "wasn't requested" in text
    }

    fun category(reasons: List<String>): Category {
        val text = reasons.joinToString(" ").lowercase()
        // Order matters: when text holds several phrases, the first matching branch wins, e.g. a
        // queued release is alreadyQueued even if also below quality.
        return when {
            "release in queue" in text -> Category.alreadyQueued
            "below series profile minimum" in text || "is not wanted in profile" in text ->
                Category.quality
            "required terms" in text || "ignored terms" in text -> Category.audio
            "not enough seeders" in text -> Category.seeders
            "full season pack" in text -> Category.notThisEpisode
            "blocklisted" in text -> Category.blocklisted
            else -> Category.other
        }
    }

    fun parseDate(value: String): Instant? = ArrTimestamp.date(value)
}
