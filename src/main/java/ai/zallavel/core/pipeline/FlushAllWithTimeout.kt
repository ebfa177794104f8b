package ai.zallavel.core.pipeline

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Flushes all pending state, giving up after the timeout (10s by default). The flush is
 * cancelled when the timeout fires, so a hung dispatch won't keep the caller blocked.
 */
internal suspend fun DeviceStateCloudKitManager.flushAllWithTimeout(timeoutMs: Long = 10_000) {
    // A timeout returns null and is swallowed here, so callers cannot tell a finished flush from
    // an abandoned one.
    withTimeoutOrNull(timeoutMs) { flushAll() }
}
