package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ensureBlockAudioDescriptionFormat
import ai.zallavel.core.arr.ensureBlockExecutableFormat
import ai.zallavel.core.arr.ensureBlockHashReleasesFormat
import ai.zallavel.core.pipeline.watchlist.getWatchlistSettings

// Blocked release formats: hash-named releases, audio description tracks and executables.

/** Stop retrying blocked-format writes after this many passes even if some were rejected. */
const val MAX_BLOCKED_FORMAT_PASSES = 5

suspend fun StatusPollingService.ensureBlockedReleaseFormats(service: BlockedFormatService) {
    val watchlistSettings = watchlistService.getWatchlistSettings()

    when (service) {
        BlockedFormatService.RADARR -> {
            // Without a configured Radarr connection there is nothing to write.
            val radarrConnection = watchlistSettings.realRadarrConnection ?: return
            // These early returns do not count as a pass. An unreachable or disconnected server
            // does not use up retries, and a finished service is never rewritten.
            if (!radarrReachable || didEnsureRadarrBlockedFormats || !radarrConnection.isConnected) return

            val hashFormatId = radarrService.ensureBlockHashReleasesFormat(radarrConnection.serverURL, radarrConnection.id)
            val audioDescriptionFormatId = radarrService.ensureBlockAudioDescriptionFormat(radarrConnection.serverURL, radarrConnection.id)
            val executableFormatId = radarrService.ensureBlockExecutableFormat(radarrConnection.serverURL, radarrConnection.id)
            // Each result is a Boolean. All three writes run before they are combined, so one
            // rejected write does not skip the others.
            val allSucceeded = hashFormatId && audioDescriptionFormatId && executableFormatId
            // A pass counts even when a write fails. After MAX_BLOCKED_FORMAT_PASSES (5), the done
            // flag is set anyway and no further attempts are made.
            radarrBlockedFormatPasses++
            didEnsureRadarrBlockedFormats = blockedFormatsAreDone(allSucceeded, radarrBlockedFormatPasses)
        }
        BlockedFormatService.SONARR -> {
            // Without a configured Sonarr connection there is nothing to write.
            val sonarrConnection = watchlistSettings.realSonarrConnection ?: return
            if (!sonarrReachable || didEnsureSonarrBlockedFormats || !sonarrConnection.isConnected) return

            val hashFormatId = sonarrService.ensureBlockHashReleasesFormat(sonarrConnection.serverURL, sonarrConnection.id)
            val audioDescriptionFormatId = sonarrService.ensureBlockAudioDescriptionFormat(sonarrConnection.serverURL, sonarrConnection.id)
            val executableFormatId = sonarrService.ensureBlockExecutableFormat(sonarrConnection.serverURL, sonarrConnection.id)
            val allSucceeded = hashFormatId && audioDescriptionFormatId && executableFormatId
            // This follows the same pass limit as Radarr, with a separate counter.
            sonarrBlockedFormatPasses++
            didEnsureSonarrBlockedFormats = blockedFormatsAreDone(allSucceeded, sonarrBlockedFormatPasses)
        }
    }
}

/**
 * Whether to stop retrying the blocked-format writes for a service.
 * Once all three writes succeed we are done. If the service keeps refusing them
 * we give up after a few passes rather than re-trying forever every poll.
 */
internal fun blockedFormatsAreDone(written: Boolean, passes: Int): Boolean =
    written || passes >= MAX_BLOCKED_FORMAT_PASSES
