/*
 * Pairs an action string with an optional reason; wasCooldownSkipped matches exactly one pairing.
 */
package ai.zallavel.core.server

data class EpisodeRequestSaveOutcome(
    val action: String,
    val reason: String?,
) {
    val wasCooldownSkipped: Boolean
        get() = action == "skipped" && reason == "cooldown_24h"
}
