package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.SonarrRelease

/**
 * Season-pack recovery for a required season whose per-episode search found nothing
 * grabbable.
 *
 * An anime episode search rejects a full-season pack with {@code "Full season pack"}, so
 * that rejection is not treated as an objection here. The required season is instead
 * recovered from the season search results with its best approved pack, falling back to
 * a pack rejected on score alone.
 */
object SeasonPackFallback {

    /**
     * The first release that is an approved, grabbable full-season pack for [season],
     * or null when there is none.
     */
    fun pick(releases: List<SonarrRelease>, season: Int): SonarrRelease? =
        releases.firstOrNull { isApprovedPack(it, season) }

    /**
     * Whether [seriesType]'s episode search reads season packs as invalid (only anime).
     */
    fun readsPacksFromAnEpisodeSearch(seriesType: String?): Boolean = seriesType == "anime"

    /**
     * Whether [reason] is Sonarr's episode-search pack rejection ({@code "Full season pack"}).
     * It is not counted as an objection against a season pack.
     */
    fun isEpisodeSearchPackRejection(reason: String): Boolean = reason == "Full season pack"

    /**
     * The first grabbable full-season pack for [season] that Sonarr rejected solely on
     * score, or null when there is none. [pick] and this select disjoint sets.
     */
    fun pickScoreRejected(releases: List<SonarrRelease>, season: Int): SonarrRelease? =
        releases.firstOrNull { isScoreOnlyPack(it, season) }

    /** A season-search result the fallback may consider, with whether it can be grabbed. */
    data class Candidate(val release: SonarrRelease, val approved: Boolean)

    /**
     * Approved full-season packs for [season], then score-only packs for the same season,
     * each group in the order Sonarr returned them. The approved group comes first so a
     * graded pack is preferred over a score-only one.
     *
     * Dead packs are excluded from both groups by one rule: a pack is dropped when its
     * infohash matches a stall removal ([isStallRemoved]), or when its normalized title
     * matches that of a release that was blocklisted or stall-removed.
     */
    fun candidates(
        releases: List<SonarrRelease>,
        season: Int,
        isStallRemoved: (String) -> Boolean = { false },
    ): List<Candidate> {
        // A release without an infohash is never treated as stall-removed, and the predicate is
        // never called for it.
        fun removed(r: SonarrRelease): Boolean = r.infoHash?.let(isStallRemoved) == true
        // Built from every release in the results, whatever its season and whether or not it is a
        // pack, so a blocklisted or stall-removed episode release with the same normalized title
        // also kills a pack.
        val deadTitles = releases
            .mapNotNull { r ->
                if (r.rejectionReasons.any(::isBlocklistRejection) || removed(r)) {
                    normalizedTitle(r.title)
                } else {
                    null
                }
            }
            .toSet()

        // Title matching catches the same pack re-listed under another guid, for example
        // "Show.S01.1080p" and "show s01 1080p" both normalize to "show s01 1080p".
        fun isDead(r: SonarrRelease): Boolean =
            removed(r) || normalizedTitle(r.title)?.let(deadTitles::contains) == true

        val approved = releases
            .filter { isApprovedPack(it, season) && !isDead(it) }
            .map { Candidate(it, approved = true) }
        // A pack can never land in both groups: an approved pack has no objections, while a
        // score-only pack needs at least one.
        val scoreOnly = releases
            .filter { isScoreOnlyPack(it, season) && !isDead(it) }
            .map { Candidate(it, approved = false) }
        // The approved group always precedes the score-only group, and within each group the
        // original order of releases is kept.
        return approved + scoreOnly
    }

    /**
     * True for a full-season pack for the required [season] with a non-empty guid and an
     * indexer. [isApprovedPack] additionally applies the content-approval gate.
     */
    private fun isGrabbablePack(r: SonarrRelease, season: Int): Boolean =
        r.fullSeason && r.seasonNumber == season && !r.guid.isNullOrEmpty() && r.indexerId != null

    /**
     * The objections on [release]: every rejection reason except the episode-search
     * "Full season pack" rejection.
     */
    private fun objections(release: SonarrRelease): List<String> =
        release.rejectionReasons.filterNot(::isEpisodeSearchPackRejection)

    /**
     * A grabbable season [release] that is either not rejected, or rejected only with the
     * episode-search pack rejection.
     */
    private fun isApprovedPack(release: SonarrRelease, season: Int): Boolean {
        if (!isGrabbablePack(release, season)) return false
        if (!release.rejected) return true // no rejection at all
        // A release flagged rejected but carrying no reasons is not approved, and because
        // objections would also be empty it is not score-only either, so it drops out of both
        // groups.
        if (release.rejectionReasons.isEmpty()) return false // rejected with no populated reasons
        // Only the episode-search pack rejection may remain.
        return objections(release).isEmpty()
    }

    /**
     * A grabbable season [release] Sonarr rejected on score alone: it has at least one
     * objection and every objection is a score rejection.
     */
    private fun isScoreOnlyPack(release: SonarrRelease, season: Int): Boolean {
        // Computed before the grabbable check and used only when that check passes; the call does
        // nothing more than filter the release's reasons.
        val objections = objections(release)
        return isGrabbablePack(release, season) &&
            release.rejected &&
            objections.isNotEmpty() &&
            // Every remaining objection must be the below-score-bar rejection.
            objections.all(::isScoreRejection)
    }

    /** Whether [reason] is Sonarr's blocklist rejection (the release was blocklisted). */
    fun isBlocklistRejection(reason: String): Boolean =
        reason.contains("blocklisted", ignoreCase = true)

    /**
     * Normalizes a release title for cross-guid identity comparison: lowercase, split on
     * every character that is not a letter or number, empty pieces dropped, joined with
     * single spaces. Returns null when nothing remains, so a candidate with no usable
     * title never collides with another.
     */
    fun normalizedTitle(title: String?): String? {
        if (title == null) return null
        val normalized = title.lowercase()
            .split { !isLetterOrNumber(it) }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        // An empty result becomes null, so a title that is blank or made only of punctuation never
        // adds to deadTitles and never matches an entry in it.
        return normalized.ifEmpty { null }
    }

    /**
     * Whether [reason] is the below-score-bar rejection: it starts with "Custom Formats"
     * and mentions "below Series profile minimum".
     */
    fun isScoreRejection(reason: String): Boolean =
        reason.startsWith("Custom Formats") && "below Series profile minimum" in reason

    /** A letter, or a decimal digit, letter number or other number character. */
    private fun isLetterOrNumber(c: Char): Boolean =
        c.isLetter() || when (Character.getType(c)) {
            // Character.getType returns an Int, so the Byte constants must be widened to match;
            // letters are already covered by isLetter, which leaves only the three number
            // categories.
            Character.DECIMAL_DIGIT_NUMBER.toInt(),
            Character.LETTER_NUMBER.toInt(),
            Character.OTHER_NUMBER.toInt() -> true
            else -> false
        }

    /** Splits on every character matching [isSeparator], keeping empty pieces. */
    private fun String.split(isSeparator: (Char) -> Boolean): List<String> {
        // A separator at either end, or two separators in a row, produces an empty piece. For
        // example "a--b" splits into ["a", "", "b"], and normalizedTitle removes the empty pieces.
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        for (c in this) {
            if (isSeparator(c)) {
                parts.add(current.toString())
                current.clear()
            } else {
                current.append(c)
            }
        }
        // The final piece is always added, so an empty string gives [""] and a string with k
        // separators gives k+1 pieces.
        parts.add(current.toString())
        return parts
    }
}
