package ai.zallavel.core.media.plex

import kotlinx.coroutines.delay

/**
 * Waits two seconds before going on after a match is corrected.
 */
private suspend fun correctMatchDelay() = delay(2_000)
