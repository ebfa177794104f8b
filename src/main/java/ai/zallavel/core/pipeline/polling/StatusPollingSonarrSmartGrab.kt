package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.AnimePreference
import ai.zallavel.core.arr.ArrTimestamp
import ai.zallavel.core.arr.AudioDescriptionRelease
import ai.zallavel.core.arr.DubReleaseTitle
import ai.zallavel.core.arr.ExecutableRelease
import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.SeederPolicy
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrGrabRejection
import ai.zallavel.core.arr.SonarrRelease
import ai.zallavel.core.arr.containsNonLatinScript
import ai.zallavel.core.arr.hasOnlyOverridableRejections
import ai.zallavel.core.arr.hasSizeRejection
import ai.zallavel.core.arr.isToxic
import ai.zallavel.core.arr.meetsMinimumSizeFloor
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogLevel
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.pipeline.ReleaseCountReason
import ai.zallavel.core.pipeline.SeederWait
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.watchlist.recordSearchDiagnostic
import ai.zallavel.core.rename.MediaType
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Automatic Sonarr smart grab, the twin of the Radarr one: for a requested series with nothing on
 * disk, search the first missing aired episode, drop every release that would be a rejected,
 * failed or junk grab, and grab the best of the rest by custom-format score, then seeders.
 *
 * With [availabilityTiers] (smart grab off, availability fallback on) the seeder floor is relaxed
 * tier by tier, and the first tier any release meets decides.
 */
suspend fun StatusPollingService.attemptSonarrSmartGrab(
    item: WatchlistItem,
    sonarrId: Int,
    connection: SonarrConnection,
    availabilityTiers: List<Int>? = null,
) {
    val itemKey = item.uuidKey
    // Prefixed so this item's Sonarr backoff is tracked apart from other backoff keys for the same
    // item.
    val backoffKey = "sonarr-smart-$itemKey"

    // The same per-cycle and per-client guards as Radarr's.
    if (smartGrabsThisCycle >= 3) return
    // Strict isAfter: at the exact cooldown instant, grabs still wait.
    if (!now().isAfter(grabClientCooldownUntil)) return
    val serverErr = smartGrabServerErrors[itemKey]
    // Five or more 5xx failures hold the item for 14400 s (4 h) from the last one.
    if (serverErr != null && serverErr.count >= 5 && sonarrGrabSecondsSince(serverErr.lastError) < 14400.0) return
    val deadInfo = consecutiveDeadGrabs[itemKey]
    // A single dead grab does not hold. Count 2 waits 1200 s, count 3 waits 1800 s, all measured
    // from the last failure.
    if (deadInfo != null && deadInfo.count >= 2 && sonarrGrabSecondsSince(deadInfo.lastFailure) < deadInfo.count * 600.0) return
    // Sonarr searches on add by itself; its own grace setting, else the same grace as Radarr's.
    val grace = connection.smartGrabDelaySeconds?.toDouble() ?: radarrSmartGrabDelay
    // Inclusive: with a 300 s grace, a status change exactly 300 s ago still waits.
    if (sonarrGrabSecondsSince(item.dateStatusChanged) <= grace) return
    if (shouldSkipDueToBackoff(backoffKey)) return

    try {
        // No missing aired episode returns without touching the backoff.
        val episode = firstMissingAiredEpisode(sonarrService.fetchEpisodes(sonarrId, connection), now())
            ?: return
        val seasonTag = "S${twoDigits(episode.seasonNumber)}"
        // The key is per season, so a new season is judged against its own history.
        val candidateKey = "$itemKey-$seasonTag"
        val releases = sonarrService.fetchInteractiveReleasesByEpisode(episode.id, connection)

        val currentGUIDs = releases.mapNotNull { it.guid }.toSet()
        // Read before noteReleaseCandidates stores the current set; reversing the two would make
        // every look seem unchanged.
        val previousGUIDs = knownReleaseCandidates[candidateKey] ?: emptySet()
        noteReleaseCandidates(currentGUIDs, candidateKey)
        // Nothing new since the last look: the same releases would be judged the same way.
        if (previousGUIDs.isNotEmpty() && (currentGUIDs - previousGUIDs).isEmpty()) {
            recordZeroResult(backoffKey)
            return
        }
        // If an earlier look had releases and this one has none, the branch above returns first,
        // so this diagnostic is recorded only when no earlier look is known.
        if (releases.isEmpty()) {
            watchlistService.recordSearchDiagnostic(item, ReleaseCountReason.noIndexerResult(seasonTag))
            recordZeroResult(backoffKey)
            return
        }

        val originalLanguage = tmdbOriginalLanguage(item)
        val context = SonarrGrabContext(
            item = item,
            failedTitles = failedReleaseTitles[itemKey] ?: emptySet(),
            failedGUIDs = failedReleaseGUIDs[itemKey] ?: emptySet(),
            targetResOrder = StatusPollingService.resolutionOrder(StatusPollingService.extractResolution(connection.qualityTier)),
            isForeignShowAllowed = item.isForeignShowAllowed(
                settings.preferredAudioLanguage,
                settings.allowOriginalLanguageForForeignShows,
                originalLanguage,
            ),
            foreignFallback = settings.foreignLanguageSubtitleFallback,
            wantsDub = item.mediaType == MediaType.anime &&
                AnimePreference.of(connection.effectiveAnimePreference) == AnimePreference.DUBBED,
            preferredAudioLanguage = settings.preferredAudioLanguage,
        )
        // Without availability tiers, there is a single tier: the connection's own minimum.
        val tiers = availabilityTiers ?: listOf(connection.effectiveMinimumSeeders)
        // The seeder floor is the last tier: a release below every tier is only held by seeders.
        val passing = releases
            .filter { sonarrGrabRejection(context, it, minimumSeeders = tiers.last()) == null }
            .sortedWith { a, b -> compareSonarrByScoreAndSeeders(a, b) }
        // Without tiers an unknown seeder count passes, as SeederPolicy.accepts lets it.
        val match: Pair<SonarrRelease, Int>? = SeederPolicy.firstByTier(passing, tiers) { it.seeders }
            ?: passing.firstOrNull()?.takeIf { availabilityTiers == null }?.let { it to tiers.last() }
        // With availability tiers and no tier met, match is null even when releases passed.
        val best: SonarrRelease? = match?.first
        val bestGUID: String? = best?.guid
        val bestIndexerId: Int? = best?.indexerId
        if (best == null || bestGUID == null || bestIndexerId == null) {
            reportNoViableSonarrRelease(item, context, releases, seasonTag, tiers.last())
            recordZeroResult(backoffKey)
            return
        }

        // Reset before the grab; a throwing grab records the backoff again in the catch.
        resetBackoff(backoffKey)
        // Stored before grabRelease so the catch below can move this title to the failed list.
        best.title?.let { lastGrabbedReleaseTitle = lastGrabbedReleaseTitle + (itemKey to it) }
        lastGrabbedReleaseGUID = lastGrabbedReleaseGUID + (itemKey to bestGUID)
        sonarrService.grabRelease(bestGUID, bestIndexerId, connection)
        recordSmartGrab(item)
        val path = if (availabilityTiers != null) "availability tier ≥${match?.second}" else if (best.rejected) "rejected-override" else "approved"
        AppLogger.info(
            "Sonarr smart grab: selected '${best.title ?: "unknown"}' for '${item.title}' $seasonTag " +
                "[$path] (score: +${best.customFormatScore ?: 0}, quality: ${best.qualityName ?: "unknown"}, " +
                "seeders: ${best.seeders ?: 0}, cycle grab $smartGrabsThisCycle/3)"
        )
        lastSonarrGrabErrors = lastSonarrGrabErrors - item.title
        // One success takes back one failure and never goes below 0: 4 becomes 3.
        consecutiveGrabClientFailures = maxOf(0, consecutiveGrabClientFailures - 1)
        hasNotifiedGrabClientFailure = false
        smartGrabServerErrors = smartGrabServerErrors - itemKey
        persistServerErrors()
    } catch (error: Exception) {
        // Cancellation is not a grab failure and must reach the loop.
        if (error is CancellationException) throw error
        // Without this, the next attempt would see the same GUIDs as unchanged and skip judging
        // them.
        forgetReleaseCandidates(itemKey)
        val errorMessage = error.localizedDescriptionText()
        if (error is IntegrationError.GrabFailed && error.statusCode >= 500) {
            recordTotalRejectionResult(backoffKey)
            val prev = smartGrabServerErrors[itemKey]
                ?: StatusPollingService.ServerErrorEntry(count = 0, lastError = StatusPollingService.DISTANT_PAST)
            smartGrabServerErrors = smartGrabServerErrors + (itemKey to prev.copy(count = prev.count + 1, lastError = now()))
            persistServerErrors()
            consecutiveGrabClientFailures += 1
            // Only a success decrements the counter, and only by one. After a pause it is still at
            // least 10, so the next 5xx pauses again.
            if (consecutiveGrabClientFailures >= 10) {
                grabClientCooldownUntil = now().plusSeconds(1800)
                AppLogger.error("Sonarr smart grab: download client has failed $consecutiveGrabClientFailures consecutive times. Pausing all smart grabs for 30 minutes.")
            }
        } else {
            recordZeroResult(backoffKey)
        }
        // The release that failed to grab is not tried again.
        lastGrabbedReleaseTitle[itemKey]?.let { failedTitle ->
            lastGrabbedReleaseTitle = lastGrabbedReleaseTitle - itemKey
            failedReleaseTitles = failedReleaseTitles + (itemKey to ((failedReleaseTitles[itemKey] ?: emptySet()) + failedTitle))
        }
        // Logged only when the message for this title changes; a repeat of the same error stays
        // quiet.
        if (lastSonarrGrabErrors[item.title] != errorMessage) {
            lastSonarrGrabErrors = lastSonarrGrabErrors + (item.title to errorMessage)
            AppLogger.warning("Sonarr smart grab failed for '${item.title}': $errorMessage. Suppressing identical errors until resolved.")
        }
    }
}

/** What the Sonarr grab filter reads about the item, gathered once per attempt. */
internal data class SonarrGrabContext(
    val item: WatchlistItem,
    val failedTitles: Set<String>,
    val failedGUIDs: Set<String>,
    val targetResOrder: Int,
    val isForeignShowAllowed: Boolean,
    val foreignFallback: Boolean,
    /** Anime the user wants dubbed: a release must carry the preferred language's dub. */
    val wantsDub: Boolean,
    val preferredAudioLanguage: String,
)

/**
 * The first monitored episode without a file that has aired, lowest season first; specials
 * (season 0) are left to the user.
 */
internal fun firstMissingAiredEpisode(episodes: List<ai.zallavel.core.arr.SonarrFullEpisode>, now: Instant) =
    episodes
        .filter { it.seasonNumber > 0 && it.monitored != false && it.hasFile != true }
        .filter { ep -> ep.airDateUtc?.let { ArrTimestamp.date(it) }?.let { !it.isAfter(now) } ?: false }
        .minWithOrNull(compareBy({ it.seasonNumber }, { it.episodeNumber }))

/**
 * Why [release] is not grabbed, or null when it may be. Checked in [SonarrGrabRejection]'s
 * display order after the identity check.
 */
internal fun sonarrGrabRejection(
    context: SonarrGrabContext,
    release: SonarrRelease,
    minimumSeeders: Int,
): SonarrGrabRejection? {
    val guid = release.guid
    // Without a GUID and indexer id the release cannot be grabbed, so this check comes first.
    if (guid == null || release.indexerId == null) return SonarrGrabRejection.UNIDENTIFIED
    val title = release.title
    // A match on either the GUID or the exact title counts as failed before.
    if (guid in context.failedGUIDs || (title != null && title in context.failedTitles)) return SonarrGrabRejection.FAILED_BEFORE
    if (!SeederPolicy.accepts(release.seeders, minimumSeeders)) return SonarrGrabRejection.LOW_SEEDERS
    // Sonarr's own verdict stands unless every reason is one a user may override.
    if (release.rejected && !release.hasOnlyOverridableRejections) return SonarrGrabRejection.ARR_REJECTION
    if (release.isToxic(context.isForeignShowAllowed && context.foreignFallback)) return SonarrGrabRejection.TOXIC_SCORE
    if (!StatusPollingService.releaseTitleIsRelevant(title, context.item.title, context.item.alternateTitles)) return SonarrGrabRejection.WRONG_TITLE
    // Approved releases need a non-negative score; overriding a rejection needs a positive one.
    val score = release.customFormatScore ?: 0
    // Score 0 passes when approved but fails when the release is rejected, since an override needs
    // at least +1.
    if (score < 0 || (release.rejected && score <= 0)) return SonarrGrabRejection.NEGATIVE_SCORE
    // Applied only when the tier gives a positive order; the release must match it exactly,
    // neither higher nor lower.
    if (context.targetResOrder > 0) {
        val order = StatusPollingService.resolutionOrder(StatusPollingService.extractResolution(release.qualityName))
        if (order != context.targetResOrder) return SonarrGrabRejection.WRONG_RESOLUTION
    }
    if (release.containsNonLatinScript && !context.isForeignShowAllowed) return SonarrGrabRejection.NON_LATIN_TITLE
    if (release.hasSizeRejection && !release.meetsMinimumSizeFloor) return SonarrGrabRejection.TOO_SMALL
    if (title != null && StatusPollingService.isGarbageReleaseName(title)) return SonarrGrabRejection.GARBAGE_NAME
    if (AudioDescriptionRelease.isIn(title)) return SonarrGrabRejection.AUDIO_DESCRIPTION
    if (ExecutableRelease.isIn(title)) return SonarrGrabRejection.EXECUTABLE
    // A null title can never show a dub, so it is rejected when a dub is wanted.
    if (context.wantsDub && (title == null || !DubReleaseTitle.isDubbed(title, context.preferredAudioLanguage))) {
        return SonarrGrabRejection.ANIME_PREFERENCE
    }
    return null
}

/** Highest custom-format score first; ties broken by more seeders. */
internal fun compareSonarrByScoreAndSeeders(lhs: SonarrRelease, rhs: SonarrRelease): Int {
    val lhsScore = lhs.customFormatScore ?: 0
    val rhsScore = rhs.customFormatScore ?: 0
    // Reversed for highest first; a null score or seeder count sorts as 0.
    if (lhsScore != rhsScore) return rhsScore.compareTo(lhsScore)
    return (rhs.seeders ?: 0).compareTo(lhs.seeders ?: 0)
}

/** Records why nothing was grabbed: a seeder wait when seeders alone held releases back. */
private suspend fun StatusPollingService.reportNoViableSonarrRelease(
    item: WatchlistItem,
    context: SonarrGrabContext,
    releases: List<SonarrRelease>,
    seasonTag: String,
    minimumSeeders: Int,
) {
    // Passing releases are grouped under the null key, which displayOrder never lists, so they do
    // not appear in the breakdown.
    val reasons = releases.groupingBy { sonarrGrabRejection(context, it, minimumSeeders) }.eachCount()
    // Counts releases that fail only on seeders: rejected at the floor but accepted with a floor
    // of 0.
    val heldBySeeders = releases.count {
        sonarrGrabRejection(context, it, minimumSeeders) == SonarrGrabRejection.LOW_SEEDERS &&
            sonarrGrabRejection(context, it, 0) == null
    }
    val breakdown = SonarrGrabRejection.displayOrder
        .mapNotNull { r -> reasons[r]?.let { "${r.label}=$it" } }
        .joinToString(" ")
    val diagnostic = if (heldBySeeders > 0) {
        SeederWait.diagnostic(heldBySeeders, releases.size, seasonTag, minimumSeeders)
    } else {
        ReleaseCountReason.sonarrQualityFilter(releases.size, 0, seasonTag)
    }
    watchlistService.recordSearchDiagnostic(item, diagnostic)
    sonarrNoViableTitles = sonarrNoViableTitles + item.title
    // Keyed per tmdbId with the breakdown as value, so the line repeats only when the rejection
    // mix changes.
    AppLogger.logOnceByValue(
        "sonarr-no-viable-${item.tmdbId}",
        breakdown,
        LogLevel.DEBUG,
        "Sonarr smart grab: no viable release for '${item.title}' $seasonTag (${releases.size} releases — ${breakdown.ifEmpty { "all filtered" }})",
    )
}

/**
 * Millisecond precision in seconds; a start in the future gives a negative value, so it counts as
 * recent.
 */
private fun StatusPollingService.sonarrGrabSecondsSince(start: Instant): Double =
    Duration.between(start, now()).toMillis() / 1000.0
