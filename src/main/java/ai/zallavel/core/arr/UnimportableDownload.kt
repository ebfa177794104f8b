package ai.zallavel.core.arr

import java.time.Duration
import java.time.Instant

/**
 * Verdict logic for a queue row that a time-based signal has *persistently* flagged as
 * unimportable. This is the sibling of [StallBudget]: it shares [StallBudget]'s retention for
 * pruning, and adds a grace period plus a verdict.
 *
 * The verdict is a precedence fold: a row that is not finished, still importing or missing files
 * is left alone; an adopted row is untracked; a row that holds video is left; otherwise the
 * release is replaced.
 */
object UnimportableDownload {

    /** Minimum continuous time a row must stay flagged as unimportable before a verdict. */
    val grace: Duration = Duration.ofMinutes(30)

    /** True once [now] is at least [grace] after [firstSeen]. */
    fun isDue(firstSeen: Instant, now: Instant = Instant.now()): Boolean =
        Duration.between(firstSeen, now) >= grace

    /** Drops entries first seen at least [StallBudget.retention] before [now]. */
    fun pruned(firstSeen: Map<String, Instant>, now: Instant = Instant.now()): Map<String, Instant> =
        firstSeen.filterValues { Duration.between(it, now) < StallBudget.retention }

    /**
     * The verdict for a persistently-unimportable row. Precedence:
     * 1. a row that doesn't report unimportable content, isn't finished downloading, is still
     *    importing or reports missing files -> [Verdict.LEAVE];
     * 2. adopted ([inLibrary]) -> [Verdict.UNTRACK_ROW];
     * 3. [holdsVideo] -> [Verdict.LEAVE];
     * 4. otherwise -> [Verdict.REPLACE].
     */
    fun verdict(
        row: ArrQueueItem,
        inLibrary: Boolean,
        holdsVideo: Boolean,
    ): Verdict = when {
        // Only rows the queue reports as unimportable reach a verdict; anything else is left even
        // if it is due.
        !row.reportsUnimportableContent -> Verdict.LEAVE
        // A download that is still running can't be a finished-but-rejected one.
        !row.downloadIsOver -> Verdict.LEAVE
        // An import in progress may still succeed, so replacing now would discard a release that
        // could land.
        row.isImportInFlight -> Verdict.LEAVE
        // Missing files are left alone here rather than treated as a rejected release.
        row.reportsMissingFiles -> Verdict.LEAVE
        // Adoption is checked before video content, so an adopted row is untracked even when it
        // holds video.
        inLibrary -> Verdict.UNTRACK_ROW
        // Video in the row keeps the release; only rows without it fall through to replacement.
        holdsVideo -> Verdict.LEAVE
        else -> Verdict.REPLACE
    }

    /**
     * LEAVE is the default outcome for every guard above, so adding a guard can only widen it.
     */
    enum class Verdict { REPLACE, UNTRACK_ROW, LEAVE }
}
