package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.SwiftDate
import ai.zallavel.core.media.plex.PlexMatchCheck
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.PathRules
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONArray

/**
 * Platform-free rules of the post-placement watchdog.
 */
object PlacedFileWatchdog {

    /** Smallest deadline, in scan cycles. */
    const val minimumCycles = 2

    // region Evidence → decision

    /** Everything measured on the filesystem and in Plex, as data. */
    data class Evidence(
        var fileExists: Boolean,
        var insidePlexRoot: Boolean,
        var plexReachable: Boolean,
        /** Plex rating key of this file, or null when Plex has none. */
        var keyForFile: String?,
        /** Whether the Plex item for [keyForFile] agrees with the placed file; null when unknown. */
        var fileItemAgrees: Boolean?
    )

    /** What the watchdog does about a placed file. */
    sealed class Repair {
        data object Forget : Repair()
        data class Adopt(val ratingKey: String) : Repair()
        data class AdoptAndRematch(val ratingKey: String) : Repair()
        data object Rescan : Repair()
        data object Wait : Repair()
    }

    /**
     * Decide what is wrong with one placed file. Pure and synchronous: the caller
     * measures everything before calling.
     *
     * Decision tree, in order:
     *  1. [Evidence.fileExists] false -> the file is gone. fileGone.
     *  2. [Evidence.plexReachable] false -> Plex cannot be read; wait. plexUnreachable.
     *  3. [Evidence.insidePlexRoot] false -> the file is outside every Plex library root; wait. outsidePlexRoots.
     *  4. [Evidence.keyForFile] null -> Plex is reachable but has no item for the file; rescan. noPlexItem.
     *  5. [Evidence.fileItemAgrees] false -> Plex indexed the file but matched it to a different
     *     title; adopt and rematch. plexMismatched.
     *  6. otherwise -> Plex has the file; adopt its key. ghostQueueRow.
     */
    fun classify(e: Evidence): Pair<PlacedFileCause, Repair> {
        // Checks run in the documented order, so a missing file is forgotten even when Plex is
        // also unreachable or the path lies outside every root.
        if (!e.fileExists) return PlacedFileCause.fileGone to Repair.Forget
        if (!e.plexReachable) return PlacedFileCause.plexUnreachable to Repair.Wait
        if (!e.insidePlexRoot) return PlacedFileCause.outsidePlexRoots to Repair.Wait
        val fileKey = e.keyForFile
            ?: return PlacedFileCause.noPlexItem to Repair.Rescan
        // A null fileItemAgrees (agreement unknown) falls to Adopt like true; only an explicit
        // false triggers a rematch.
        return when (e.fileItemAgrees) {
            false -> PlacedFileCause.plexMismatched to Repair.AdoptAndRematch(fileKey)
            else -> PlacedFileCause.ghostQueueRow to Repair.Adopt(fileKey)
        }
    }

    // endregion

    // region Detection wiring

    /**
     * True for an organized movie flagged in Plex whose file Plex has not indexed,
     * that Plex and Radarr both report without a file while Radarr still has it queued.
     */
    fun isFalseWatchable(
        isMovie: Boolean,
        isOrganized: Boolean,
        flaggedInPlex: Boolean,
        indexedKey: Boolean,
        plexLiveFound: Boolean?,
        radarrHasFile: Boolean?,
        queuedInRadarr: Boolean?
    ): Boolean = isMovie && isOrganized && flaggedInPlex && !indexedKey &&
        plexLiveFound == false && radarrHasFile == false && queuedInRadarr == true

    /** Three times the median of [samples] (or [pooled] when there are none), at least [minimumCycles]. */
    fun deadlineCycles(samples: List<Int>, pooled: List<Int>): Int {
        // Per-file samples win over the pooled ones even when there is only one sample.
        val source = if (samples.isEmpty()) pooled else samples
        if (source.isEmpty()) return minimumCycles
        val sorted = source.sorted()
        // Even counts average the two middle values, so [1, 2] gives 1.5; times 3 is 4.5, rounded
        // up to 5.
        val median = if (sorted.size % 2 == 0) {
            (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2.0
        } else {
            sorted[sorted.size / 2].toDouble()
        }
        // The result is never below minimumCycles, so an all-zero sample list still yields 2.
        return max(minimumCycles, ceil(median * 3).toInt())
    }

    fun shouldNote(cause: PlacedFileCause, cyclesWaited: Int, deadline: Int, alreadyNoted: PlacedFileCause?): Boolean {
        // A cause that was already noted is never noted again, which keeps one message per cause
        // per file.
        if (alreadyNoted == cause) return false
        return when (cause) {
            PlacedFileCause.plexMismatched -> true
            // These causes never produce a note: they are resolved by adopting, forgetting or
            // waiting for Plex.
            PlacedFileCause.ghostQueueRow, PlacedFileCause.plexUnreachable, PlacedFileCause.fileGone -> false
            // Only causes a rescan cannot settle are noted, and only once the wait reaches the
            // deadline.
            PlacedFileCause.noPlexItem, PlacedFileCause.outsidePlexRoots -> cyclesWaited >= deadline
        }
    }

    /**
     * Returns null exactly for the causes that shouldNote never allows, so a note is never empty
     * when one is due.
     */
    fun note(title: String, cause: PlacedFileCause): String? = when (cause) {
        PlacedFileCause.plexMismatched, PlacedFileCause.ghostQueueRow,
        PlacedFileCause.plexUnreachable, PlacedFileCause.fileGone -> null

        PlacedFileCause.noPlexItem ->
            "$title is in the library folder but Plex has not added it after repeated scans."

        PlacedFileCause.outsidePlexRoots ->
            "$title is in a folder no Plex library watches, so Plex will not add it."
    }

    fun rematchNote(title: String, outcome: PlexMatchCheck.Outcome): String? = when (outcome) {
        is PlexMatchCheck.Outcome.AlreadyCorrect, is PlexMatchCheck.Outcome.Unreachable -> null
        is PlexMatchCheck.Outcome.Corrected ->
            "Plex had matched $title to a different title. ZallaVel matched it to the right one."

        is PlexMatchCheck.Outcome.Refused, is PlexMatchCheck.Outcome.Unverified ->
            "Plex matched $title to a different title and ZallaVel could not correct it. Use Fix Match in Plex."
    }

    // endregion

    // region Pending tracking

    /** Consecutive watchdog runs a pending entry may find its file absent before it is dropped. */
    const val absentCycleLimit = 3

    /**
     * Reaching the limit drops the entry, so the third consecutive absent run is the last one.
     */
    fun shouldDropAbsent(absentCycles: Int): Boolean = absentCycles >= absentCycleLimit

    /** Is a placed file under a library root? */
    fun isInside(path: String, roots: List<String>): Boolean = PathRules.isInside(path, roots)

    /** Decodes stored pending entries, skipping any that cannot be read. */
    fun decodePending(stored: JSONArray?): List<PlacedFile> {
        // A null array counts as nothing stored rather than an error.
        if (stored == null) return emptyList()
        // Each entry is decoded inside its own runCatching, so one bad entry is skipped without
        // losing the rest.
        return (0 until stored.length()).mapNotNull { index ->
            runCatching {
                val p = stored.getJSONObject(index)
                // An unknown mediaType raises an error inside runCatching, so that entry is
                // dropped instead of given a default.
                val type = p.getString("mediaType")
                // cyclesWaited and absentCycles default to 0 when absent; an explicit JSON null
                // for notedCause or rematchedKey becomes Kotlin null.
                PlacedFile(
                    UUID.fromString(p.getString("itemId")),
                    MediaType.entries.firstOrNull { it.rawValue == type }
                        ?: error("mediaType $type"),
                    p.getString("path"),
                    SwiftDate.decode(p.get("placedAt")) ?: error("placedAt"),
                    p.optInt("cyclesWaited", 0),
                    if (p.isNull("notedCause")) null else PlacedFileCause.fromRaw(p.optString("notedCause")),
                    if (p.isNull("rematchedKey")) null else p.optString("rematchedKey"),
                    p.optInt("absentCycles", 0)
                )
            }.getOrNull()
        }
    }

    // endregion
}
