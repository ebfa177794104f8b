package ai.zallavel.core.media

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException

/**
 * Reads the household's active media server from the server and caches it.
 *
 * A failed read keeps the cached value and is returned as a failure.
 */
object ActiveMediaServerSync {
    suspend fun refresh(
        client: ActiveMediaServerClient,
        store: ActiveMediaServerStore,
        reason: String,
    ): Result<ActiveMediaServer> =
        try {
            val value = client.fetch()
            val previous = store.apply(value)
            if (previous != null) {
                AppLogger.info("Active media server is now ${value.displayName} (was ${previous.displayName}), read from the server on $reason")
            } else {
                AppLogger.debug("Active media server is ${value.displayName}, unchanged, read from the server on $reason")
            }
            Result.success(value)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Keep routing on what we last knew.
            AppLogger.warning("Could not read the active media server on $reason: ${error.message}. Keeping ${store.current.displayName}")
            Result.failure(error)
        }

    /**
     * Switches the household to [value] and caches what the server says it now is.
     */
    suspend fun set(
        value: ActiveMediaServer,
        client: ActiveMediaServerClient,
        store: ActiveMediaServerStore,
    ): ActiveMediaServer {
        // Unlike refresh, a failed save propagates to the caller and the cache is not changed.
        val saved = client.save(value)
        // The server's answer is cached, not the requested value, in case the server held
        // something different.
        store.apply(saved)
        AppLogger.info("Switched the household's media server to ${saved.displayName}")
        return saved
    }
}
