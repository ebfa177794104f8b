package ai.zallavel.core.watcher

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Asks Sonarr/Radarr to skip a RAR-packaged release by deleting its entry from their queues. It never moves or deletes
 * any local file. Services whose queue couldn't be read are retried after each of the given delays.
 */
object RARReleaseSkip {
    /** Default waits between retries of services that didn't answer. */
    val retryDelaysMs: List<Long> = listOf(30_000L, 2 * 60_000L, 10 * 60_000L)

    /** Minimum length of the shorter name for a prefix match in [matches]; shorter names only match exactly. */
    const val minimumPrefixLength = 12

    /**
     * Blank names never match. Equal names always match. Otherwise the shorter name must be a
     * prefix of the longer one and at least 12 characters long, so a short name matching many
     * releases can't remove the wrong row.
     */
    fun matches(normalizedTitle: String, normalizedName: String): Boolean {
        if (normalizedTitle.isBlank() || normalizedName.isBlank()) return false
        if (normalizedTitle == normalizedName) return true
        val shorter = if (normalizedTitle.length <= normalizedName.length) normalizedTitle else normalizedName
        // Compares by identity, so equal-length names pick the title as shorter and the name as
        // longer.
        val longer = if (shorter === normalizedTitle) normalizedName else normalizedTitle
        return shorter.length >= minimumPrefixLength && longer.startsWith(shorter)
    }

    /**
     * Rows with a null title are skipped rather than treated as blank.
     */
    fun matchingRows(
        rows: List<WatcherArrQueueRow>,
        normalizedName: String,
        normalize: (String) -> String,
    ): List<WatcherArrQueueRow> =
        rows.filter { row ->
            val title = row.title ?: return@filter false
            matches(normalize(title), normalizedName)
        }

    /**
     * Looks [name] up in each service's queue and deletes the single matching row, then stops. More than one matching
     * row removes nothing. Services that failed are retried after each of [delaysMs] until none fail or the delays run out.
     */
    suspend fun skip(
        name: String,
        normalize: (String) -> String,
        services: List<Pair<String, () -> WatcherArrQueue?>>,
        delaysMs: List<Long> = retryDelaysMs,
        pause: suspend (Long) -> Unit = { delay(it) },
    ) {
        val normalized = normalize(name)
        var attempt = 0
        var retrying = false
        var pending = services
        while (true) {
            val failed = mutableListOf<Pair<String, () -> WatcherArrQueue?>>()
            for (service in pending) {
                val (serviceName, clientFactory) = service
                // On the first pass a missing client means the service isn't set up and is
                // silently skipped. Only on retries does it count as a failure.
                val client = clientFactory()
                if (client == null) {
                    // On a retry, a service that is unavailable again counts as not answering
                    if (retrying) failed += service
                    continue
                }
                try {
                    // A fetch or delete that throws counts as a failed service and is queued for
                    // retry. A queue that reads fine with no match doesn't.
                    val rows = client.fetchQueue()
                    val matches = matchingRows(rows, normalized, normalize)
                    when {
                        matches.size > 1 -> AppLogger.warning(
                            "RAR release '$name' matches ${matches.size} rows in the $serviceName queue; removing none",
                        )
                        matches.size == 1 -> {
                            if (client.deleteQueueItem(matches[0])) {
                                AppLogger.info("Skipped RAR release in $serviceName queue: $name")
                            }
                            // Returns even if the delete reported false. Once one service holds
                            // the release, the other services aren't checked and no retry happens.
                            return
                        }
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that the broad Exception catch below doesn't
                    // swallow coroutine cancellation.
                    throw error
                } catch (error: Exception) {
                    AppLogger.error("Failed to check/skip RAR release in $serviceName: ${error.message ?: error}")
                    failed += service
                }
            }
            if (failed.isEmpty()) {
                AppLogger.debug(
                    "RAR release '$name' not found in Sonarr/Radarr queue (may be a manual download)",
                )
                return
            }
            // With three delays there are at most four passes: the first try plus one after each
            // delay.
            if (attempt >= delaysMs.size) {
                AppLogger.error(
                    "Gave up skipping RAR release '$name' after ${attempt + 1} tries: " +
                        "${failed.joinToString { it.first }} did not answer",
                )
                return
            }
            pause(delaysMs[attempt])
            attempt++
            retrying = true
            // Only the services that failed are asked again, so a service that answered isn't
            // re-read.
            pending = failed
        }
    }
}
