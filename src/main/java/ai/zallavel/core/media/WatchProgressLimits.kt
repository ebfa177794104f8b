/*
 * Holds playback thresholds: a 90,000 ms minimum position and a 0.95 completion ratio.
 */
package ai.zallavel.core.media

/** Watch progress limits. */
object WatchProgressLimits {
    const val MINIMUM_POSITION_MS = 90_000
    const val COMPLETION_RATIO = 0.95
}
