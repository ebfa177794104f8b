package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrQueueItem
import ai.zallavel.core.arr.FakeRelease
import ai.zallavel.core.arr.StallBudget
import ai.zallavel.core.arr.StallCount
import ai.zallavel.core.arr.StallFollowUp
import ai.zallavel.core.arr.UnimportableDownload
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.UnimportableExhaustedWait
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Handles a finished download that [service] will not import. The first sighting only starts a
 * grace period. Once that has passed, the queue row is either untracked (the library already holds
 * the title) or removed and blocklisted so another release is searched for. After three removals
 * the title is unmonitored instead.
 */
internal suspend fun <Item : ArrQueueItem> StatusPollingService.reapUnimportableDownload(
    item: Item,
    service: String,
    retryKey: String,
    title: String,
    inLibrary: Boolean,
    itemId: String?,
    remove: suspend (Boolean, Boolean) -> Boolean,
) {
    val trackerKey = service.lowercase(Locale.ROOT) + ":" + retryKey
    val verdict = UnimportableDownload.verdict(item, inLibrary, FakeRelease.holdsVideo(item.outputPath))
    if (verdict == UnimportableDownload.Verdict.LEAVE) {
        // A download that no longer qualifies resets its timer, so a later bad state starts a
        // fresh grace period.
        clearUnimportableFirstSeen(trackerKey)
        return
    }

    // First sighting: remember when it was seen and judge it again after the grace period.
    val firstSeen = unimportableFirstSeen[trackerKey]
    if (firstSeen == null) {
        unimportableFirstSeen = unimportableFirstSeen + (trackerKey to now())
        persistUnimportableFirstSeen()
        val why = if (verdict == UnimportableDownload.Verdict.UNTRACK_ROW) {
            "the library already holds it"
        } else {
            "what it holds is not something $service will import"
        }
        AppLogger.info(
            "$service queue: '$title' finished but $service will not import it \u2014 $why. " +
                "Judging it again in ${UnimportableDownload.grace.toMinutes()}m"
        )
        return
    }
    // Until the grace period has passed, nothing is removed.
    if (!UnimportableDownload.isDue(firstSeen, now())) return

    if (verdict == UnimportableDownload.Verdict.UNTRACK_ROW) {
        try {
            if (!remove(false, true)) return
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("$service queue: could not untrack '$title': ${e.localizedDescriptionText()}")
            return
        }
        clearUnimportableFirstSeen(trackerKey)
        AppLogger.warning(
            "$service queue: untracked '$title' \u2014 $service will not import the download, " +
                "but the library already holds the title, so there is nothing to replace"
        )
        return
    }

    // The stall budget is keyed by retryKey alone, while the grace timer is keyed per service, so
    // removals of the same title share one count across attempts.
    val count = stalledRemovalCount[retryKey]?.count ?: 0
    val exhausted = StallBudget.isExhausted(count, 3)
    try {
        // Once the budget is exhausted the release is removed without searching for another.
        if (!remove(true, !exhausted)) return
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning(
            "$service queue: could not remove the unimportable download '$title': ${e.localizedDescriptionText()}"
        )
        return
    }
    clearUnimportableFirstSeen(trackerKey)
    recordInStallLedger(item.downloadId)

    // With three removals already recorded, this fourth is the last: the count is dropped and the
    // title is unmonitored rather than re-searched.
    if (exhausted) {
        stalledRemovalCount = stalledRemovalCount - retryKey
        persistStallBudget()
        AppLogger.warning(
            "Removed unimportable download '$title' \u2014 max attempts (3) exhausted, no further re-search"
        )
        val matchedItem = itemId?.let { id -> watchlistService.items.firstOrNull { it.uuidKey == id } }
        val target = StallFollowUp.target(retryKey)
        // A matching watchlist item takes precedence; the service-side target is used only when
        // none matches.
        if (matchedItem != null) {
            unmonitorExhaustedItem(
                matchedItem,
                title,
                UnimportableExhaustedWait.diagnostic(3),
                "releases that could not be imported",
            )
            return
        }
        if (target != null) {
            unmonitorExhaustedArrItem(target, title, "releases that could not be imported")
        }
        return
    }

    // The count grows by one per removal, e.g. 0 -> 1 logs "attempt 1/3".
    stalledRemovalCount = stalledRemovalCount + (retryKey to StallCount(count + 1, now()))
    persistStallBudget()
    AppLogger.warning(
        "Removed unimportable download '$title' (attempt ${count + 1}/3) \u2014 $service will not import " +
            "what it holds, so the release is blocklisted and another is searched for"
    )
}
