package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.media.jellyfin.EpisodePresence
import java.time.Instant

/**
 * The Jellyfin guard's decision rule as a pure function: in Jellyfin means the user already
 * has it; not in Jellyfin means import. `unknown` is held, with [maxHold] as the ceiling after
 * which it is treated as not in the library.
 */
internal object JellyfinEpisodeGate {

    /** `unknown` holdings become import-eligible after 6 hours. */
    const val maxHold: Double = 6 * 3600.0

    /**
     * Pure, so callers pass the clock in as now.
     */
    fun answer(
        presence: EpisodePresence?,
        heldSince: Instant?,
        now: Instant,
    ): EpisodeGateAnswer = when (presence) {
        // No presence answer at all counts as not in the library.
        null -> EpisodeGateAnswer.notInLibrary
        is EpisodePresence.SeriesNotFound, is EpisodePresence.Absent -> EpisodeGateAnswer.notInLibrary
        is EpisodePresence.Present -> EpisodeGateAnswer.inLibrary
        is EpisodePresence.Unknown -> when {
            // The ceiling is inclusive: exactly 21,600 seconds held already gives notInLibrary. A
            // null heldSince never reaches the ceiling, so unknown holds indefinitely.
            heldSince != null && secondsBetween(heldSince, now) >= maxHold -> EpisodeGateAnswer.notInLibrary
            else -> EpisodeGateAnswer.hold
        }
    }
}
