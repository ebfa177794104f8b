/*
 * Grabs at most one Radarr release per call for a watchlist item, as a fallback when ordinary
 * availability has stalled. It first passes gates held as state on StatusPollingService: a
 * per-cycle cap on smart grabs, a backoff after dead grabs, a failure count, and a settle time
 * after the item's last status change. It then takes releases from the cache or an interactive
 * search and stops when no new guid has appeared since the last look. Viable releases are
 * filtered, sorted by custom score and then by seeders, and matched against the seeder tiers. If
 * nothing matches, a second pass over language-rejected releases can run for foreign shows. A grab
 * records a smart grab and clears the failure count, while an exception adds one to that count.
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrRelease
import ai.zallavel.core.arr.SeederPolicy
import ai.zallavel.core.arr.containsNonLatinScript
import ai.zallavel.core.arr.existingFileMeetsCutoff
import ai.zallavel.core.arr.hasLanguageRejection
import ai.zallavel.core.arr.hasOnlyOverridableRejections
import ai.zallavel.core.arr.hasSizeRejection
import ai.zallavel.core.arr.hasToxicScore
import ai.zallavel.core.arr.isBlocklisted
import ai.zallavel.core.arr.isLikelyCorrectLanguage
import ai.zallavel.core.arr.isToxic
import ai.zallavel.core.arr.meetsMinimumSizeFloor
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Milliseconds divided by 1000.0, so 90500 ms gives 90.5; a date later than now() gives a negative
 * value, which passes the time gates below as not yet elapsed.
 */
private fun StatusPollingService.fallbackSecondsSince(date: Instant): Double =
    Duration.between(date, now()).toMillis() / 1000.0

/**
 * Grabs the best seeded release for [item] from Radarr's interactive search results. For
 * foreign shows it can fall back to language-rejected, original-language releases.
 */
suspend fun StatusPollingService.attemptAvailabilityFallback(
    item: WatchlistItem,
    radarrId: Int,
    connection: RadarrConnection,
    cachedReleases: List<RadarrRelease>? = null,
) {
    val itemKey = item.uuidKey
    // The prefixed key keeps this guid set apart from other candidate sets stored in
    // knownReleaseCandidates.
    val candidateKey = "radarr-avail-$itemKey"

    // This counter is shared by every item in the cycle, not kept per item: once three smart grabs
    // are recorded, no item gets a fallback while it stays at three or more.
    if (smartGrabsThisCycle >= 3) return

    // Back off longer the more grabs in a row turned out dead.
    val deadEntry = consecutiveDeadGrabs[itemKey]
    // Backoff starts at two dead grabs and grows linearly: 2 dead grabs wait 1200 seconds after
    // the last failure, and 3 wait 1800 seconds.
    if (deadEntry != null && deadEntry.count >= 2) {
        val cooldownSec = deadEntry.count.toDouble() * 600
        if (fallbackSecondsSince(deadEntry.lastFailure) < cooldownSec) return
    }

    val failureCount = availabilityFallbackFailures[itemKey] ?: 0
    // The catch block below increments this count, and only a successful grab removes it, so three
    // failed attempts block the fallback until then.
    if (failureCount >= 3) return

    // The item must have held its current status for more than 300 seconds; exactly 300.0 still
    // returns.
    if (fallbackSecondsSince(item.dateStatusChanged) <= 300.0) return

    val tiers = SeederPolicy.tiers(connection.availabilityFallbackTiers, connection.effectiveMinimumSeeders)
    // With no tiers, firstByTier would have no seeder threshold to match, so nothing could be
    // grabbed.
    if (tiers.isEmpty()) return

    try {
        val allReleases = cachedReleases ?: radarrService.fetchInteractiveReleases(radarrId, connection)

        val currentGuids = allReleases.mapNotNull { it.guid }.toSet()
        val previousGuids = knownReleaseCandidates[candidateKey] ?: emptySet()
        val newGuids = currentGuids - previousGuids
        // The guid set is recorded before the skip check, so the first call always proceeds
        // (previousGuids is empty) and later calls compare against this call's results.
        noteReleaseCandidates(currentGuids, candidateKey)

        // Nothing new since the last look: skip.
        if (previousGuids.isNotEmpty() && newGuids.isEmpty()) return

        val preferredLang = settings.preferredAudioLanguage
        val allowOriginal = settings.allowOriginalLanguageForForeignShows
        val originalLang = tmdbOriginalLanguage(item)
        // This flag lets releases with non-Latin script titles through, accepts a score of zero,
        // and gates the second pass.
        val isForeignAllowed = item.isForeignShowAllowed(preferredLang, allowOriginal, originalLang)

        val targetRes = StatusPollingService.extractResolution(connection.qualityTier)
        // A target order of zero means no resolution was recognised in the quality tier, which
        // turns off the resolution check in both passes.
        val targetResOrder = StatusPollingService.resolutionOrder(targetRes)

        val failed = failedReleaseTitles[itemKey] ?: emptySet()
        val failedGuids = failedReleaseGUIDs[itemKey] ?: emptySet()
        val viableReleases = allReleases.filter { release ->
            val guid = release.guid
            // A guid and an indexer id are required because grabRelease needs both.
            if (guid == null || release.indexerId == null) return@filter false
            if (guid in failedGuids) return@filter false
            if (release.isBlocklisted) return@filter false
            if (release.existingFileMeetsCutoff) return@filter false
            if (!StatusPollingService.releaseTitleIsRelevant(release.title, item.title, item.alternateTitles)) return@filter false
            val title = release.title
            if (title != null && StatusPollingService.isTVSeasonPackTitle(title)) return@filter false
            if (title != null && StatusPollingService.isGarbageReleaseName(title)) return@filter false
            if (title != null && title in failed) return@filter false
            if (release.containsNonLatinScript && !isForeignAllowed) return@filter false
            if (!SeederPolicy.accepts(release.seeders, connection.effectiveMinimumSeeders)) return@filter false
            // With a target set, only an exact resolution match passes; releases of a different or
            // unrecognised resolution are dropped.
            if (targetResOrder > 0) {
                val releaseRes = StatusPollingService.extractResolution(release.qualityName)
                val releaseOrder = StatusPollingService.resolutionOrder(releaseRes)
                if (releaseOrder == 0) return@filter false
                if (releaseOrder != targetResOrder) return@filter false
            }
            if (release.hasToxicScore) return@filter false
            val score = release.customFormatScore ?: 0
            // A null score counts as 0, and 0 passes only when the foreign show is allowed;
            // positive scores always pass here, and toxic scores were already removed.
            val hasScoreOk = score > 0 || (isForeignAllowed && score >= 0)

            if (!release.rejected) return@filter hasScoreOk

            // Reasons that mention seeds count as availability-only, since seeders were already
            // checked by SeederPolicy; an empty reason list makes all() true, so such a rejected
            // release is judged on score alone.
            val allAvailability = release.rejectionReasons.all {
                val lower = it.lowercase()
                "seeder" in lower || "seed" in lower
            }
            if (allAvailability) return@filter hasScoreOk

            // Any other rejection must be overridable, and size or language rejections also need
            // the size floor or the likely-language check.
            if (!release.hasOnlyOverridableRejections) return@filter false
            if (release.hasSizeRejection && !release.meetsMinimumSizeFloor) return@filter false
            if (release.hasLanguageRejection && !release.isLikelyCorrectLanguage()) return@filter false

            hasScoreOk
        }.sortedWith(
            compareByDescending<RadarrRelease> { it.customFormatScore ?: 0 }
                .thenByDescending { it.seeders ?: 0 },
        )

        // Releases are sorted by score first and by seeders second, with nulls counting as 0, and
        // firstByTier returns the chosen release together with the tier it matched.
        val match = SeederPolicy.firstByTier(viableReleases, tiers) { it.seeders }
        if (match != null) {
            val (best, tier) = match
            val bestGuid = best.guid
            val bestIndexerId = best.indexerId
            // A match lacking a guid or an indexer id is not grabbed and control falls through to
            // the foreign pass.
            if (bestGuid != null && bestIndexerId != null) {
                val releaseTitle = best.title ?: "unknown"
                AppLogger.debug(
                    "Availability fallback: grabbing '$releaseTitle' for '${item.title}' " +
                        "(Radarr ID $radarrId, tier ≥$tier seeders, score: ${best.customFormatScore ?: 0})",
                )
                // The grab happens before recordSmartGrab, so a throwing grab lands in the catch
                // block without counting a smart grab.
                radarrService.grabRelease(bestGuid, bestIndexerId, radarrId, connection)
                recordSmartGrab(item)
                // Only the failure count is cleared; consecutiveDeadGrabs is left as it is.
                availabilityFallbackFailures = availabilityFallbackFailures - item.uuidKey
                return
            }
        }

        // The second pass runs only when the subtitle fallback setting is on and the item counts
        // as an allowed foreign show.
        if (!settings.foreignLanguageSubtitleFallback || !isForeignAllowed) return

        // This pass applies the same base filters but drops the non-Latin script check and the
        // score requirement; ranking by score still orders the candidates.
        val foreignCandidates = allReleases.filter { release ->
            val guid = release.guid
            if (guid == null || release.indexerId == null) return@filter false
            if (guid in failedGuids) return@filter false
            if (release.isBlocklisted) return@filter false
            if (release.existingFileMeetsCutoff) return@filter false
            if (!StatusPollingService.releaseTitleIsRelevant(release.title, item.title, item.alternateTitles)) return@filter false
            val foreignTitle = release.title
            if (foreignTitle != null && StatusPollingService.isTVSeasonPackTitle(foreignTitle)) return@filter false
            if (foreignTitle != null && StatusPollingService.isGarbageReleaseName(foreignTitle)) return@filter false
            if (foreignTitle != null && foreignTitle in failed) return@filter false
            if (!SeederPolicy.accepts(release.seeders, connection.effectiveMinimumSeeders)) return@filter false
            if (targetResOrder > 0) {
                val releaseRes = StatusPollingService.extractResolution(release.qualityName)
                val releaseOrder = StatusPollingService.resolutionOrder(releaseRes)
                if (releaseOrder == 0) return@filter false
                if (releaseOrder != targetResOrder) return@filter false
            }

            // Relaxed toxicity check for original-language releases.
            if (release.isToxic(true)) return@filter false

            // Only consider releases rejected for language, with nothing but overridable rejections.
            if (!release.rejected) return@filter false
            // Unlike the first pass, releases that were not rejected are excluded and a language
            // rejection is required, so the candidates are original-language releases that Radarr
            // turned down only for language.
            if (!release.hasOnlyOverridableRejections) return@filter false
            if (!release.hasLanguageRejection) return@filter false
            if (release.hasSizeRejection && !release.meetsMinimumSizeFloor) return@filter false

            true
        }.sortedWith(
            compareByDescending<RadarrRelease> { it.customFormatScore ?: 0 }
                .thenByDescending { it.seeders ?: 0 },
        )

        // The same seeder tiers apply, so a foreign candidate needs the same seeder count as a
        // first-pass release.
        val foreignMatch = SeederPolicy.firstByTier(foreignCandidates, tiers) { it.seeders }
        if (foreignMatch != null) {
            val (fb, fallbackTier) = foreignMatch
            val fbGuid = fb.guid
            val fbIndexerId = fb.indexerId
            if (fbGuid != null && fbIndexerId != null) {
                val fallbackTitle = fb.title ?: "unknown"
                AppLogger.info(
                    "Availability fallback (foreign subtitle): grabbing '$fallbackTitle' for '${item.title}' " +
                        "— original language with subtitle download (Radarr ID $radarrId, tier ≥$fallbackTier seeders)",
                )
                radarrService.grabRelease(fbGuid, fbIndexerId, radarrId, connection)
                recordSmartGrab(item)
                availabilityFallbackFailures = availabilityFallbackFailures - item.uuidKey
                return
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine is not counted as a failed
        // attempt.
        throw e
    } catch (e: Exception) {
        forgetReleaseCandidates(itemKey)
        val failKey = item.uuidKey
        // Each exception, whether from the search or from grabRelease, adds one here; at three,
        // the gate near the top skips this item.
        val failures = (availabilityFallbackFailures[failKey] ?: 0) + 1
        availabilityFallbackFailures = availabilityFallbackFailures + (failKey to failures)
        AppLogger.warning(
            "Availability fallback grab failed for '${item.title}' (Radarr ID $radarrId, " +
                "attempt $failures): ${e.message ?: e}",
        )
    }
}
