/*
 * Keeps two stored retry queues for deletions that failed: Radarr/Sonarr removals identified by
 * arrId, and MDBList list removals identified by tmdbId. It also keeps a set of dismissed absence
 * keys. Each enqueue function drops any entry with the same key, appends the new one and writes
 * the whole list to defaults at once. Each retry pass walks the list as it was when the loop
 * began, and skips entries still inside their backoff window or whose service is not connected. It
 * removes entries that succeeded or ran out of attempts, and for the rest it raises the retry
 * count and sets the last-attempt time before saving.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.mdblist.MDBListSelection
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Failed ARR deletion and external list deletion persistence: enqueue, persist, and retry logic.
 */

fun WatchlistService.recordAbsenceDismissals(keys: List<String>) {
    // An empty list returns early, so nothing is written to defaults.
    if (keys.isEmpty()) return
    // The combined collection is encoded in full and written back under absenceDismissedSyncKeys
    // on every call.
    absenceDismissedKeys = absenceDismissedKeys + keys
    defaults.edit()
        .putString("absenceDismissedSyncKeys", WatchlistStateCodec.encodeStringSet(absenceDismissedKeys))
        .commit()
}

// ===========================================================================
// Failed ARR Deletion Management
// ===========================================================================

fun WatchlistService.enqueueFailedDeletion(item: WatchlistItem, service: String, arrId: Int) {
    // Any media type other than movie is stored as "show".
    val deletion = WatchlistService.FailedArrDeletion(
        item.tmdbId, item.tvdbId, item.title,
        if (item.mediaType == MediaType.movie) "movie" else "show",
        service, arrId, failedAt = now(),
    )
    // Remove any existing entry for same item/service, then add new one
    _failedDeletions = _failedDeletions.filter { it.key != deletion.key } + deletion
    persistFailedDeletions()
    // Logging runs in a launched coroutine, so this non-suspending function can call the logger.
    scope.launch { AppLogger.warning("Enqueued failed $service deletion for '${item.title}' (arrId: $arrId) — will retry with backoff") }
}

fun WatchlistService.persistFailedDeletions() {
    defaults.edit()
        .putString("failedArrDeletions", WatchlistService.FailedArrDeletion.encodeList(_failedDeletions))
        .commit()
}

/**
 * An entry's second attempt waits deletionRetryDelays[1] seconds after its first failed retry, and
 * its fifth and later attempts use the last delay. After five failed retries the entry is dropped
 * on the next pass without another attempt.
 */
suspend fun WatchlistService.retryFailedDeletions() {
    if (_failedDeletions.isEmpty()) return
    val currentTime = now()
    var changed = false
    val toRemove = mutableListOf<WatchlistService.FailedArrDeletion>()

    // The loop iterates over the list held when it began, so reassigning _failedDeletions inside
    // the loop does not change which entries are visited.
    for (entry in _failedDeletions) {
        // Retry state is updated on a copy that then replaces the stored entry
        val deletion = entry.copy()
        if (deletion.retryCount >= 5) {
            AppLogger.warning("Giving up on ${deletion.service} deletion for '${deletion.title}' (arrId: ${deletion.arrId}) after ${deletion.retryCount} retries — item remains in ${deletion.service} but is dismissed from import")
            toRemove.add(entry)
            continue
        }

        // Check if enough time has passed since last retry
        val retryIndex = minOf(deletion.retryCount, WatchlistService.deletionRetryDelays.size - 1)
        val delaySec = WatchlistService.deletionRetryDelays[retryIndex]
        // The first retry is timed from failedAt, and later retries are timed from lastRetryAt.
        val lastAttempt = deletion.lastRetryAt ?: deletion.failedAt
        if (secondsBetween(lastAttempt, currentTime) < delaySec) continue

        // Check service is connected
        val radarrConn = watchlistSettings.realRadarrConnection
        val sonarrConn = watchlistSettings.realSonarrConnection
        // A service name other than radarr or sonarr is never treated as down. It then reaches the
        // failure branch with success false, so its count rises each pass until it is dropped.
        val serviceDown = (deletion.service == "radarr" && radarrConn?.isConnected != true) ||
            (deletion.service == "sonarr" && sonarrConn?.isConnected != true)
        // Skipping here leaves retryCount and lastRetryAt unchanged, so the entry is tried again
        // on the first pass after the service reconnects.
        if (serviceDown) {
            // Don't increment retry count — service is just unavailable
            continue
        }

        // Attempt deletion
        var success = false
        if (deletion.service == "radarr" && radarrConn?.isConnected == true) {
            // Success only means deleteMovie returned without throwing, and any exception is
            // counted as a failed attempt.
            success = try {
                radarrService.deleteMovie(deletion.arrId, radarrConn)
                true
            } catch (e: Exception) {
                AppLogger.debug("Retry ${deletion.retryCount + 1} failed for Radarr deletion '${deletion.title}': ${e.localizedDescriptionText()}")
                false
            }
        } else if (deletion.service == "sonarr" && sonarrConn?.isConnected == true) {
            success = try {
                sonarrService.deleteSeries(deletion.arrId, sonarrConn)
                true
            } catch (e: Exception) {
                AppLogger.debug("Retry ${deletion.retryCount + 1} failed for Sonarr deletion '${deletion.title}': ${e.localizedDescriptionText()}")
                false
            }
        }

        if (success) {
            AppLogger.info("Retry succeeded: removed '${deletion.title}' from ${deletion.service} (arrId: ${deletion.arrId}, attempt ${deletion.retryCount + 1})")
            toRemove.add(entry)
        } else {
            // Only the copy is changed. The stored list picks up the new values through the
            // replacement on the next line.
            deletion.retryCount = deletion.retryCount + 1
            deletion.lastRetryAt = currentTime
            // Identity pairs key with failedAt, so an entry enqueued again for the same key with a
            // new failedAt is not replaced by this older result.
            _failedDeletions = _failedDeletions.replacingSameEntry(entry, deletion) { it.key to it.failedAt }
            changed = true
        }
    }

    // Removals are applied after the loop, matched by the same key and failedAt identity used for
    // replacements.
    if (toRemove.isNotEmpty()) {
        _failedDeletions = _failedDeletions.withoutSameEntries(toRemove) { it.key to it.failedAt }
        changed = true
    }
    // A pass in which every entry was still in backoff or its service was disconnected writes
    // nothing.
    if (changed) {
        persistFailedDeletions()
    }
}

// ===========================================================================
// Failed External Deletion Management
// ===========================================================================

fun WatchlistService.enqueueFailedExternalDeletion(tmdbId: Int, title: String, mediaType: String, service: String) {
    val deletion = WatchlistService.FailedExternalDeletion(
        tmdbId, title, mediaType, service, failedAt = now(),
    )
    _failedExternalDeletions = _failedExternalDeletions.filter { it.key != deletion.key } + deletion
    persistFailedExternalDeletions()
    scope.launch { AppLogger.warning("Enqueued failed $service deletion for '$title' (tmdbId: $tmdbId) — will retry with backoff") }
}

fun WatchlistService.persistFailedExternalDeletions() {
    defaults.edit()
        .putString(
            "failedExternalDeletions",
            WatchlistService.FailedExternalDeletion.encodeList(_failedExternalDeletions),
        )
        .commit()
}

suspend fun WatchlistService.retryFailedExternalDeletions() {
    if (_failedExternalDeletions.isEmpty()) return
    val currentTime = now()
    var changed = false
    val toRemove = mutableListOf<WatchlistService.FailedExternalDeletion>()

    for (entry in _failedExternalDeletions) {
        // Retry state is updated on a copy that then replaces the stored entry
        val deletion = entry.copy()
        if (deletion.retryCount >= 5) {
            AppLogger.warning("Giving up on ${deletion.service} deletion for '${deletion.title}' (tmdbId: ${deletion.tmdbId}) after ${deletion.retryCount} retries — item is dismissed from import so won't be re-added")
            toRemove.add(entry)
            continue
        }

        val retryIndex = minOf(deletion.retryCount, WatchlistService.externalDeletionRetryDelays.size - 1)
        val delaySec = WatchlistService.externalDeletionRetryDelays[retryIndex]
        val lastAttempt = deletion.lastRetryAt ?: deletion.failedAt
        // The backoff check here mirrors the ARR queue but uses its own
        // externalDeletionRetryDelays table.
        if (secondsBetween(lastAttempt, currentTime) < delaySec) continue

        // Check service is connected
        var success = false
        val mdbConn = watchlistSettings.mdblistConnection
        // A disconnected MDBList skips the entry without using up an attempt. An entry naming any
        // other service falls through with success false and is counted as a failure.
        if (deletion.service == "mdblist" && mdbConn?.isConnected != true) continue

        if (deletion.service == "mdblist" && mdbConn?.isConnected == true) {
            // Success is decided by MDBListSelection.removalIsDone, which compares the removed
            // count with the lists currently selected for sync, rather than by whether a call
            // throws.
            val removedCount = mdblistService.removeItemFromAllLists(
                mdbConn,
                deletion.tmdbId,
                deletion.mediaType,
            )
            val allowedLists = mdblistService.listsToSync(mdbConn)
            success = MDBListSelection.removalIsDone(removedCount, allowedLists)
        }

        if (success) {
            AppLogger.info("Retry succeeded: removed '${deletion.title}' from ${deletion.service} (tmdbId: ${deletion.tmdbId}, attempt ${deletion.retryCount + 1})")
            toRemove.add(entry)
        } else {
            deletion.retryCount = deletion.retryCount + 1
            deletion.lastRetryAt = currentTime
            _failedExternalDeletions = _failedExternalDeletions.replacingSameEntry(entry, deletion) { it.key to it.failedAt }
            changed = true
            // This is logged after the increment, so the number shown equals the attempts made so
            // far.
            AppLogger.debug("Retry ${deletion.retryCount} failed for ${deletion.service} deletion '${deletion.title}'")
        }
    }

    if (toRemove.isNotEmpty()) {
        _failedExternalDeletions = _failedExternalDeletions.withoutSameEntries(toRemove) { it.key to it.failedAt }
        changed = true
    }
    if (changed) {
        persistFailedExternalDeletions()
    }
}

// ===========================================================================
// Helpers
// ===========================================================================

fun WatchlistService.Companion.persistSet(value: String, key: String, defaults: KeyValueStore) {
    // This writes an already-encoded string under the given key in the store that the caller
    // passes in.
    defaults.edit().putString(key, value).commit()
}

fun secondsBetween(earlier: Instant, later: Instant): Double {
    val diff = Duration.between(earlier, later)
    // The gap is measured in milliseconds and converted to fractional seconds; 1500 ms becomes
    // 1.5. A later time that is earlier than the start gives a negative value, so the entry keeps
    // waiting.
    return diff.toMillis() / 1000.0
}

/** Replaces every element whose identity matches that of [old] with [replacement]. */
fun <T> List<T>.replacingSameEntry(old: T, replacement: T, identity: (T) -> Any?): List<T> {
    // The identity of old is computed once, and each element is compared to it with equals, so
    // Pair identities match when both parts are equal.
    val id = identity(old)
    return map { if (identity(it) == id) replacement else it }
}

/** Drops every element whose identity matches that of any element in [done]. */
fun <T> List<T>.withoutSameEntries(done: List<T>, identity: (T) -> Any?): List<T> {
    // Identities are collected into a hash set, so each element is checked in constant time rather
    // than by scanning done.
    val ids = done.mapTo(HashSet()) { identity(it) }
    return filter { !ids.contains(identity(it)) }
}
