package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrQueueItem
import ai.zallavel.core.arr.FakeRelease
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import java.util.concurrent.CancellationException

/** Runs [block], returning `null` on a non-cancellation failure. */
private suspend inline fun <T> tryOrNull(block: () -> T): T? = try {
    block()
} catch (e: CancellationException) {
    // Cancellation is rethrown so coroutine cancellation still propagates; only ordinary failures
    // become null.
    throw e
} catch (_: Exception) {
    null
}

/** The Radarr connection read from the watchlist settings. */
private val StatusPollingService.realRadarrConnection: RadarrConnection?
    get() = watchlistService.watchlistSettings.realRadarrConnection

/** The Sonarr connection read from the watchlist settings. */
private val StatusPollingService.realSonarrConnection: SonarrConnection?
    get() = watchlistService.watchlistSettings.realSonarrConnection

/**
 * Blocklists and removes completed queue entries whose download holds a disguised
 * executable, warning once per entry. Shared by the Radarr and Sonarr passes.
 */
suspend fun <Item : ArrQueueItem> StatusPollingService.removeFakeReleases(
    items: List<Item>,
    service: String,
    remove: suspend (Item) -> Boolean
) {
    for (item in items) {
        // Only finished downloads are inspected; a missing status counts as not completed.
        if (item.status?.lowercase() != "completed") continue
        // Entries with no executable found are left alone.
        val executable = FakeRelease.inspect(item.outputPath) ?: continue
        // A missing title falls back to the queue id, e.g. "#42".
        val title = item.title ?: "#${item.id}"
        // The key includes service and id, so repeated polls of the same entry warn once.
        AppLogger.warningOnce(
            "fake-release-$service-${item.id}",
            "$service queue: '$title' is not a video — the download holds '$executable', an " +
                "executable. Blocklisting it, removing it from the download client, and letting $service search " +
                "for a real release."
        )
        // `remove` blocklists the release and drops it from the download client
        // in one step.
        try {
            // A false result means the arr declined the removal, which is reported separately from
            // a thrown failure.
            if (!remove(item)) {
                AppLogger.warningOnce(
                    "fake-release-refused-$service-${item.id}",
                    "$service queue: the fake release '$title' was not removed (its download is shared " +
                        "or protected) — remove it by hand"
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch, which would otherwise swallow cancellation and
            // keep the loop running.
            throw e
        } catch (e: Exception) {
            AppLogger.warning("$service queue: could not remove the fake release '$title': ${e.localizedDescriptionText()}")
        }
    }
}

/**
 * Blocklists and removes [item] when its release carries audio description (the
 * narrated-over mix), warning once per entry, so the arr monitor searches for a
 * release without it. [onRemoval], when set, runs after a successful removal.
 */
suspend fun <Item : ArrQueueItem> StatusPollingService.removeAudioDescribedRelease(
    item: Item,
    service: String,
    title: String,
    onRemoval: (() -> Unit)?,
    remove: suspend () -> Boolean
) {
    try {
        if (!remove()) {
            AppLogger.warningOnce(
                "ad-release-refused-${service.lowercase()}-${item.id}",
                "$service queue: '$title' was grabbed with audio description but was not removed " +
                    "(it is importing or its download is shared) — remove it by hand"
            )
            // A refused removal skips both the callback and the success warning.
            return
        }
        // Runs before the success warning, only after remove returned true.
        onRemoval?.invoke()
        AppLogger.warningOnce(
            "ad-release-${service.lowercase()}-${item.id}",
            "$service queue: '$title' was grabbed with audio description — blocklisted and removed " +
                "so $service searches for a release without narration"
        )
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so a cancelled poll stops instead of logging an error.
        throw e
    } catch (e: Exception) {
        AppLogger.error("$service queue: could not remove the audio-described release for '$title': ${e.localizedDescriptionText()}")
    }
}
