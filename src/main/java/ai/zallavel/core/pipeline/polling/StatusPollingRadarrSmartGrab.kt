package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.AudioDescriptionRelease
import ai.zallavel.core.arr.ExecutableRelease
import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrGrabRejection
import ai.zallavel.core.arr.RadarrRelease
import ai.zallavel.core.arr.SeederPolicy
import ai.zallavel.core.arr.SmartGrabFailure
import ai.zallavel.core.arr.existingFileMeetsCutoff
import ai.zallavel.core.arr.hasLanguageRejection
import ai.zallavel.core.arr.hasOnlyOverridableRejections
import ai.zallavel.core.arr.hasSizeRejection
import ai.zallavel.core.arr.meetsMinimumSizeFloor
import ai.zallavel.core.arr.isBlocklisted
import ai.zallavel.core.arr.isLikelyCorrectLanguage
import ai.zallavel.core.arr.isToxic
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogLevel
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.pipeline.LanguageWait
import ai.zallavel.core.pipeline.ReleaseCountReason
import ai.zallavel.core.pipeline.SeederWait
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.watchlist.recordSearchDiagnostic
import ai.zallavel.core.pipeline.watchlist.recordSearchDiagnosticIfNone

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Automatic Radarr smart grab: fetch the interactive release list, filter out
 * everything that would cause a rejected/failed/junk grab, and pick the best
 * remaining candidate by custom-format score then seeders.
 */

private fun StatusPollingService.smartGrabSecondsSince(start: Instant): Double =
    Duration.between(start, now()).toMillis() / 1000.0

private fun StatusPollingService.smartGrabNowPlus(seconds: Double): Instant =
    now().plusMillis((seconds * 1000).toLong())

// true for connection-level I/O failures (including timeouts), false for other I/O
// errors, null when the error is not an I/O error at all.
private fun smartGrabUrlErrorIsConnectionFailure(error: Throwable): Boolean? =
    when {
        // Timeouts surface as InterruptedIOException subclasses, so they count as connection
        // failures here and as timeouts in smartGrabIsTimeout.
        error is InterruptedIOException ||
            error is ConnectException ||
            error is SocketException ||
            error is UnknownHostException -> true
        else -> if (error is IOException) false else null
    }

private fun smartGrabIsTimeout(error: Throwable): Boolean = error is InterruptedIOException

suspend fun StatusPollingService.attemptRadarrSmartGrab(
    item: WatchlistItem,
    radarrId: Int,
    connection: RadarrConnection,
    bypassDelay: Boolean = false,
): List<RadarrRelease>? {
    val itemKey = item.uuidKey
    val backoffKey = "radarr-smart-$itemKey"

    // Safety guards (check before any work)
    if (smartGrabsThisCycle >= 3) {
        return null
    }

    // Connection breaker: skip remaining items if Radarr is unreachable
    if (!now().isAfter(radarrConnectionCooldownUntil)) {
        return null
    }

    // Download-client breaker: skip while grabs are paused after repeated client failures
    if (!now().isAfter(grabClientCooldownUntil)) {
        return null
    }

    // Per-item server-error cooldown (persisted)
    val serverErr = smartGrabServerErrors[itemKey]
    // Five or more 5xx grab failures on one item block it for 4 hours (14400 s) after the latest
    // failure. A successful grab removes the entry.
    if (serverErr != null && serverErr.count >= 5
        && smartGrabSecondsSince(serverErr.lastError) < 14400.0
    ) {
        return null
    }

    // Per-item dead-grab cooldown: after repeated no-grab outcomes, wait before searching again
    val deadInfo = consecutiveDeadGrabs[itemKey]
    if (deadInfo != null && deadInfo.count >= 2) {
        // The cooldown grows linearly with the streak length: 2 dead grabs wait 1200 s, 3 wait
        // 1800 s. A streak of 1 never blocks.
        val cooldown = deadInfo.count * 600.0
        if (smartGrabSecondsSince(deadInfo.lastFailure) < cooldown) {
            return null
        }
    }

    // Grace period after the status change, unless bypassed
    if (!bypassDelay && smartGrabSecondsSince(item.dateStatusChanged) <= radarrSmartGrabDelay) {
        return null
    }

    // Backoff check - skip items that recently returned empty/failed results
    if (shouldSkipDueToBackoff(backoffKey)) {
        return null
    }

    try {
        // Fetch releases from Radarr's interactive search (queries all configured indexers)
        val releases = radarrService.fetchInteractiveReleases(radarrId, connection)

        // Track candidates: if the set of available release GUIDs hasn't grown
        // since the last check, skip re-evaluating
        val currentGUIDs = releases.mapNotNull { it.guid }.toSet()
        // The candidate set is updated before filtering. An evaluation that finds nothing still
        // marks those GUIDs as seen, so they are not re-evaluated.
        val previousGUIDs = knownReleaseCandidates[backoffKey] ?: emptySet()
        val newGUIDs = currentGUIDs - previousGUIDs
        noteReleaseCandidates(currentGUIDs, backoffKey)

        // A first fetch always has an empty previous set, so it is always evaluated. Later fetches
        // are evaluated only when at least one new GUID appears. Releases without a GUID never
        // count as new.
        if (previousGUIDs.isNotEmpty() && newGUIDs.isEmpty()) {
            // No new release candidates since last check; no point re-evaluating
            recordZeroResult(backoffKey)
            return releases
        }

        val targetResolution = StatusPollingService.extractResolution(connection.qualityTier)
        val targetResOrder = StatusPollingService.resolutionOrder(targetResolution)
        val failedTitles = failedReleaseTitles[itemKey] ?: emptySet()
        val failedGUIDs = failedReleaseGUIDs[itemKey] ?: emptySet()
        val preferredAudioLanguage = settings.preferredAudioLanguage
        val allowOriginalLanguage = settings.allowOriginalLanguageForForeignShows
        val originalLanguage = tmdbOriginalLanguage(item)
        val isForeignShowAllowed = item.isForeignShowAllowed(
            preferredAudioLanguage,
            allowOriginalLanguage,
            originalLanguage
        )

        // Filter candidates: prefer releases Radarr rejected only for overridable
        // reasons; if there are none, fall back to releases Radarr approved
        var rejectedCandidates = releases.filter {
            // Overridable-rejected releases are tried first. Approved releases are filtered only
            // when that list is empty, so one usable rejected release hides every approved one.
            grabRejection(failedGUIDs, isForeignShowAllowed, item, failedTitles, connection, targetResOrder, it) == null && it.rejected
        }
        var approvedCandidates = if (rejectedCandidates.isEmpty()) {
            val approved = releases.filter {
                grabRejection(failedGUIDs, isForeignShowAllowed, item, failedTitles, connection, targetResOrder, it) == null && !it.rejected
            }
            if (approved.isNotEmpty()) {
                AppLogger.debug("Radarr smart grab: no overridable-rejected candidates, " +
                    "falling back to ${approved.size} approved releases for '${item.title}'")
            }
            approved
        } else {
            emptyList()
        }

        // Optional second-tier fallback: if no dubbed/multi release qualifies, take an
        // original-language release that passes the base checks and was rejected only
        // for overridable reasons including language, relying on subtitles.
        var foreignFallbackCandidates = emptyList<RadarrRelease>()
        // The subtitle fallback runs only when both earlier lists are empty, the setting is on,
        // and the item allows foreign audio. It does not require a positive score, unlike the
        // rejected path in grabRejection.
        if (rejectedCandidates.isEmpty() && approvedCandidates.isEmpty() &&
            settings.foreignLanguageSubtitleFallback && isForeignShowAllowed
        ) {
            foreignFallbackCandidates = releases.filter { release ->
                passesBaseFilter(failedGUIDs, isForeignShowAllowed, item, failedTitles, connection, targetResOrder, release) &&
                    release.rejected &&
                    release.hasOnlyOverridableRejections &&
                    // Must actually be a language problem, and a size rejection
                    // only passes when the release still meets the minimum size floor.
                    release.hasLanguageRejection &&
                    !(release.hasSizeRejection && !release.meetsMinimumSizeFloor)
            }
            if (foreignFallbackCandidates.isNotEmpty()) {
                AppLogger.info("Radarr smart grab: no dubbed/multi release for '${item.title}' — " +
                    "using foreign subtitle fallback (${foreignFallbackCandidates.size} original-language candidates)")
            }
        }

        // Prefer rejected-with-overridable-reasons, then approved releases,
        // then the foreign subtitle fallback (if enabled). Sort by CF score desc,
        // then seeders desc
        val candidates = (rejectedCandidates.ifEmpty { approvedCandidates })
            .ifEmpty { foreignFallbackCandidates }
            .sortedWith { a, b -> compareByScoreAndSeeders(a, b) }

        val best = candidates.firstOrNull()

        // `best` and its guid/indexerId are null-checked together.
        val bestGUID = best?.guid
        val bestIndexerId = best?.indexerId
        // The grab call needs both the GUID and the indexer id. A best release missing either
        // falls through to the no-candidate path. In practice the filters already reject such
        // releases as UNIDENTIFIED.
        if (best == null || bestGUID == null || bestIndexerId == null) {
            // No candidate worth grabbing this cycle: not an error.
            if (releases.size > 10) {
                // Classify why so the log explains a busy "no candidates" streak without
                // per-rejection spam.
                val reasons = LinkedHashMap<RadarrGrabRejection, Int>()
                var other = 0
                var wouldPassIgnoringSeeders = 0
                for (release in releases) {
                    val reason = grabRejection(
                        failedGUIDs, isForeignShowAllowed, item, failedTitles, connection, targetResOrder, release
                    )
                    if (reason != null) {
                        reasons[reason] = (reasons[reason] ?: 0) + 1
                        // A LOW_SEEDERS release is checked again with the seeder test skipped.
                        // This counts releases held back only by seeders, which turns the
                        // diagnostic into a seeder wait.
                        if (reason == RadarrGrabRejection.LOW_SEEDERS &&
                            grabRejection(
                                failedGUIDs, isForeignShowAllowed, item, failedTitles, connection, targetResOrder,
                                release, ignoringSeeders = true
                            ) == null
                        ) {
                            wouldPassIgnoringSeeders += 1
                        }
                    } else {
                        other += 1
                    }
                }
                val languageMatching = RadarrGrabRejection.languageWait(releases) {
                    StatusPollingService.releaseTitleIsRelevant(it.title, item.title, item.alternateTitles)
                }
                // Counts are listed in the fixed display order so the same mix of reasons always
                // reads the same. Reasons that never occurred are dropped, and releases that
                // passed every check are appended as "other".
                val breakdown = RadarrGrabRejection.displayOrder
                    .mapNotNull { r -> reasons[r]?.takeIf { it > 0 }?.let { "${r.label}=$it" } }
                    .let { it + (if (other > 0) listOf("other=$other") else emptyList()) }
                    .joinToString(" ")
                val breakdownText = breakdown.ifEmpty { "all filtered" }
                val key = "radarr-no-candidates-${item.tmdbId}"
                // The first no-candidates streak for a movie is logged once. Later ones only add
                // the title to a list, so each cycle doesn't repeat the log line.
                if (AppLogger.hasLoggedKey(key)) {
                    radarrNoCandidatesTitles = radarrNoCandidatesTitles + item.title
                } else {
                    AppLogger.logOnceByValue(
                        key,
                        "no-candidates",
                        LogLevel.DEBUG,
                        "Radarr smart grab: no candidates for '${item.title}' " +
                            "(${releases.size} releases — $breakdownText)",
                    )
                }
                val diagnostic = when {
                    wouldPassIgnoringSeeders > 0 -> SeederWait.diagnostic(
                        wouldPassIgnoringSeeders,
                        releases.size,
                        null,
                        connection.effectiveMinimumSeeders,
                    )
                    // If the language wait yields no diagnostic text, the generic "none usable"
                    // reason is used instead.
                    languageMatching != null -> LanguageWait.diagnostic(languageMatching, releases.size)
                        ?: ReleaseCountReason.radarrNoneUsable(releases.size, breakdownText)
                    else -> ReleaseCountReason.radarrNoneUsable(releases.size, breakdownText)
                }
                watchlistService.recordSearchDiagnostic(item, diagnostic)

                // Most releases are unusable for reasons a later search won't fix
                // (hard rejections, season packs): record as a total rejection.
                val unfixableCount = (reasons[RadarrGrabRejection.HARD_REJECTION] ?: 0) +
                    (reasons[RadarrGrabRejection.SEASON_PACK] ?: 0)
                // The total-rejection backoff applies only when hard rejections and season packs
                // make up at least half the list, using integer division. With 11 releases, 5
                // unfixable ones are enough (11 / 2 = 5), but 4 are not.
                if (unfixableCount > 0 && unfixableCount >= releases.size / 2) {
                    recordTotalRejectionResult(backoffKey)
                    return releases
                }
            } else {
                val text = if (releases.isEmpty()) {
                    ReleaseCountReason.noIndexerResult(null)
                } else {
                    ReleaseCountReason.radarrQualityFilter(releases.size)
                }
                watchlistService.recordSearchDiagnostic(item, text)
            }

            // No candidates passed filters. Radarr responded, so this is not
            // counted as a timeout.
            recordZeroResult(backoffKey)
            return releases
        }

        // Grab the selected release
        resetBackoff(backoffKey)
        AppLogger.debug("Radarr smart grab: evaluating ${releases.size} releases for '${item.title}' — candidate found, grabbing")
        // The title and GUID are recorded before grabRelease is called. That way a GrabFailed
        // thrown by the grab can move this title into the failed set in the catch block.
        best.title?.let { lastGrabbedReleaseTitle = lastGrabbedReleaseTitle + (itemKey to it) }
        lastGrabbedReleaseGUID = lastGrabbedReleaseGUID + (itemKey to best.guid)
        radarrService.grabRelease(bestGUID, bestIndexerId, radarrId, connection)
        recordSmartGrab(item)
        val qualityLabel = best.qualityName ?: "unknown"
        val grabPath = if (best.rejected) "rejected-override" else "approved-fallback"
        AppLogger.info(
            "Radarr smart grab: selected '${best.title ?: "unknown"}' for '${item.title}' " +
                "[$grabPath] (score: +${best.customFormatScore ?: 0}, quality: $qualityLabel, " +
                "seeders: ${best.seeders ?: 0}, indexer: ${best.indexer ?: "unknown"}, " +
                "cycle grab $smartGrabsThisCycle/3)"
        )

        // Success - clear any error state for this title and reset all breakers
        lastRadarrSmartGrabErrors = lastRadarrSmartGrabErrors - item.title
        lastRadarrSmartGrabConnectionError = null
        radarrConnectionCooldownUntil = StatusPollingService.DISTANT_PAST
        // A success lowers the client-failure streak by one instead of clearing it. Sporadic
        // successes therefore slow down the pause but do not wipe out an ongoing failure run.
        consecutiveGrabClientFailures = maxOf(0, consecutiveGrabClientFailures - 1)
        grabClientCooldownUntil = StatusPollingService.DISTANT_PAST
        hasNotifiedGrabClientFailure = false
        smartGrabServerErrors = smartGrabServerErrors - itemKey
        persistServerErrors()
        return releases
    } catch (error: Exception) {
        // Cancellation must propagate instead of being treated as a failed grab
        if (error is CancellationException) throw error
        // Any failure drops the remembered candidate GUIDs for this item, so the next fetch gets a
        // full evaluation.
        forgetReleaseCandidates(itemKey)
        val errorMessage = error.localizedDescriptionText()

        if (error is IntegrationError.GrabFailed) {
            val grabStatus = error.statusCode
            // Only 5xx responses count toward the per-item server-error cooldown and the client
            // circuit breaker. Other grab rejections just record an empty result.
            if (grabStatus >= 500) {
                // Server errors (5xx): track the per-item count
                recordTotalRejectionResult(backoffKey)
                val prev = smartGrabServerErrors[itemKey]
                    ?: StatusPollingService.ServerErrorEntry(count = 0, lastError = StatusPollingService.DISTANT_PAST)
                val updated = prev.copy(count = prev.count + 1, lastError = now())
                smartGrabServerErrors = smartGrabServerErrors + (itemKey to updated)
                persistServerErrors()

                // Track grab client-specific failures for client-level circuit breaker
                consecutiveGrabClientFailures += 1
                // Ten consecutive 5xx grab failures pause all smart grabs for 1800 s. The
                // notification is sent once until a successful grab resets the flag.
                if (consecutiveGrabClientFailures >= 10) {
                    grabClientCooldownUntil = smartGrabNowPlus(1800.0)
                    AppLogger.error(
                        "Radarr smart grab: download client has failed $consecutiveGrabClientFailures consecutive times. " +
                        "Pausing all smart grabs for 30 minutes. Check download client connection in Radarr settings."
                    )

                    if (!hasNotifiedGrabClientFailure) {
                        hasNotifiedGrabClientFailure = true
                        notificationCenterService.send(
                            "Radarr Could Not Hand Off a Release",
                            "Radarr could not pass a release to its client ($consecutiveGrabClientFailures failures in a row). Check the client connection in Radarr's settings.",
                            NotificationCenterService.NotificationType.AUTO_PROCESSING,
                        )
                    }
                }
            } else {
                recordZeroResult(backoffKey)
            }

            // Remember the release title that failed so it is not grabbed again
            val restoredTitle = lastGrabbedReleaseTitle[itemKey]
            // The failed title goes into failedReleaseTitles, so baseRejection returns
            // FAILED_BEFORE for it on later cycles.
            if (restoredTitle != null) {
                lastGrabbedReleaseTitle = lastGrabbedReleaseTitle - itemKey
                val currentFailed = failedReleaseTitles[itemKey] ?: emptySet()
                failedReleaseTitles = failedReleaseTitles + (itemKey to (currentFailed + restoredTitle))
            }

            // Suppress duplicate errors
            if (lastRadarrSmartGrabErrors[item.title] != errorMessage) {
                lastRadarrSmartGrabErrors = lastRadarrSmartGrabErrors + (item.title to errorMessage)
                AppLogger.warning(
                    "Radarr smart grab: grab rejected for '${item.title}' (HTTP ${grabStatus}). " +
                        "Suppressing identical errors until resolved."
                )
            }
            return null
        }

        // If the error isn't an I/O exception at all, its message text decides whether it is a
        // connection failure.
        val isConnectionFailure = smartGrabUrlErrorIsConnectionFailure(error)
            ?: (errorMessage.contains("Connection failed") || errorMessage.contains("connection was reset"))
        val timedOut = smartGrabIsTimeout(error)

        // A timeout while Radarr itself still answers is a search-level problem,
        // so only this title backs off instead of pausing all grabs.
        val radarrResponds = isConnectionFailure && timedOut &&
            serviceRespondsNow(radarrService, connection.serverURL, connection.id)

        // Here a timeout while Radarr still answers backs off just this title. Other connection
        // failures fall through to the global connection cooldown below.
        if (isConnectionFailure && !SmartGrabFailure.pausesAllGrabs(true, timedOut, radarrResponds)) {
            recordTimeoutResult(backoffKey)
            if (lastRadarrSmartGrabErrors[item.title] != errorMessage) {
                lastRadarrSmartGrabErrors = lastRadarrSmartGrabErrors + (item.title to errorMessage)
                AppLogger.info(
                    "Radarr smart grab: search for '${item.title}' timed out while " +
                        "Radarr is responding; backing off this title only"
                )
            }
            watchlistService.recordSearchDiagnosticIfNone(item, "The last search timed out")
        } else if (isConnectionFailure) {
            recordTimeoutResult(backoffKey)
            // This cooldown makes every later item in this cycle and the following ones return
            // early at the connection-breaker guard until it expires.
            radarrConnectionCooldownUntil = smartGrabNowPlus(connectionCooldownDuration)
            if (lastRadarrSmartGrabConnectionError != errorMessage) {
                lastRadarrSmartGrabConnectionError = errorMessage
                AppLogger.warning("Radarr smart grab: connection failed ($errorMessage). Skipping remaining items for ${(connectionCooldownDuration / 60).toInt()} minutes.")
            }
        } else {
            recordZeroResult(backoffKey)
            // Suppress duplicate errors
            if (lastRadarrSmartGrabErrors[item.title] != errorMessage) {
                lastRadarrSmartGrabErrors = lastRadarrSmartGrabErrors + (item.title to errorMessage)
                AppLogger.error("Radarr smart grab failed for '${item.title}': $errorMessage. " +
                    "Suppressing identical errors until resolved.")
            }
        }
    }
    return null
}

private fun StatusPollingService.baseRejection(
    failedGUIDs: Set<String>,
    isForeignShowAllowed: Boolean,
    item: WatchlistItem,
    failedTitles: Set<String>,
    connection: RadarrConnection,
    targetResOrder: Int,
    release: RadarrRelease,
    ignoringSeeders: Boolean,
): RadarrGrabRejection? {
    // Structural unidentifiable check
    val guid = release.guid
    val indexerId = release.indexerId
    if (guid == null || indexerId == null) {
        return RadarrGrabRejection.UNIDENTIFIED
    }

    // A release can be excluded as FAILED_BEFORE either by its GUID or, further down, by its exact
    // title.
    if (failedGUIDs.contains(guid)) return RadarrGrabRejection.FAILED_BEFORE
    if (release.isBlocklisted) return RadarrGrabRejection.BLOCKLISTED
    if (release.existingFileMeetsCutoff) return RadarrGrabRejection.CUTOFF
    if (AudioDescriptionRelease.isIn(release.title)) return RadarrGrabRejection.AUDIO_DESCRIPTION
    if (ExecutableRelease.isIn(release.title)) return RadarrGrabRejection.EXECUTABLE
    // The toxicity check is told whether the foreign-subtitle fallback is active for this item.
    if (release.isToxic(isForeignShowAllowed && settings.foreignLanguageSubtitleFallback)) return RadarrGrabRejection.TOXIC_SCORE

    if (!StatusPollingService.releaseTitleIsRelevant(release.title, item.title, item.alternateTitles)) return RadarrGrabRejection.WRONG_TITLE

    val title = release.title
    if (title != null && failedTitles.contains(title)) return RadarrGrabRejection.FAILED_BEFORE

    // Garbage-name guard: a blank/placeholder release name is never grabbed.
    if (title != null && StatusPollingService.isGarbageReleaseName(title)) return RadarrGrabRejection.GARBAGE_NAME

    // Never grab TV season packs for a movie.
    if (title != null && StatusPollingService.isTVSeasonPackTitle(title)) return RadarrGrabRejection.SEASON_PACK

    if (!ignoringSeeders && !SeederPolicy.accepts(release.seeders, connection.effectiveMinimumSeeders)) return RadarrGrabRejection.LOW_SEEDERS

    // A target order of 0 means no resolution constraint. Otherwise the release must match
    // exactly: higher resolutions are rejected too, as are unparseable ones.
    if (targetResOrder > 0) {
        val releaseRes = StatusPollingService.extractResolution(release.qualityName)
        val releaseOrder = StatusPollingService.resolutionOrder(releaseRes)
        if (releaseOrder == 0) return RadarrGrabRejection.WRONG_RESOLUTION
        if (releaseOrder != targetResOrder) return RadarrGrabRejection.WRONG_RESOLUTION
    }
    return null
}

// Passes the base checks only (seeders included); used for the foreign-subtitle fallback path.
private fun StatusPollingService.passesBaseFilter(
    failedGUIDs: Set<String>,
    isForeignShowAllowed: Boolean,
    item: WatchlistItem,
    failedTitles: Set<String>,
    connection: RadarrConnection,
    targetResOrder: Int,
    release: RadarrRelease,
): Boolean {
    // This is the same as grabRejection without the score, language and size checks. That is why
    // the fallback adds its own language and size conditions.
    return baseRejection(failedGUIDs, isForeignShowAllowed, item, failedTitles, connection, targetResOrder, release, ignoringSeeders = false) == null
}

// Why a release is excluded from the grab path. Returns null when it passes the
// full filter. `ignoringSeeders` skips the seeder check, which is used to count
// releases held back only by low seeders.
private fun StatusPollingService.grabRejection(
    failedGUIDs: Set<String>,
    isForeignShowAllowed: Boolean,
    item: WatchlistItem,
    failedTitles: Set<String>,
    connection: RadarrConnection,
    targetResOrder: Int,
    release: RadarrRelease,
    ignoringSeeders: Boolean = false,
): RadarrGrabRejection? {
    baseRejection(failedGUIDs, isForeignShowAllowed, item, failedTitles, connection, targetResOrder, release, ignoringSeeders)
        ?.let { return it }
    // Approved releases only need a non-negative custom-format score.
    if (!release.rejected) {
        val cfScore = release.customFormatScore ?: 0
        if (cfScore < 0) return RadarrGrabRejection.NEGATIVE_SCORE
        return null
    }
    // Rejected releases must have only overridable rejections, a positive score,
    // a likely correct language (when language-rejected) and an acceptable size.
    if (!release.hasOnlyOverridableRejections) return RadarrGrabRejection.HARD_REJECTION
    val cfScore = release.customFormatScore ?: 0
    if (release.hasLanguageRejection) {
        // Language-rejected: allow it if it has a positive score and looks
        // like the correct language.
        if (cfScore <= 0) return RadarrGrabRejection.WEAK_SCORE
        if (!release.isLikelyCorrectLanguage()) return RadarrGrabRejection.WRONG_LANGUAGE
    } else {
        // Non-language rejections: require positive custom format score as a quality signal
        if (cfScore <= 0) return RadarrGrabRejection.WEAK_SCORE
    }
    // A size rejection is overridden only when the release still meets the minimum size floor.
    if (release.hasSizeRejection && !release.meetsMinimumSizeFloor) return RadarrGrabRejection.TOO_SMALL
    return null
}

// Highest custom-format score first; ties broken by more seeders.
private fun compareByScoreAndSeeders(lhs: RadarrRelease, rhs: RadarrRelease): Int {
    val lhsScore = lhs.customFormatScore ?: 0
    val rhsScore = rhs.customFormatScore ?: 0
    // Scores are compared in reverse for a descending order. Missing scores and seeders count as
    // 0, so releases without them sort after positive ones.
    if (lhsScore != rhsScore) return rhsScore.compareTo(lhsScore)
    return (rhs.seeders ?: 0).compareTo(lhs.seeders ?: 0)
}
