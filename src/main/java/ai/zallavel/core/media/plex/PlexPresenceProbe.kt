package ai.zallavel.core.media.plex

import java.util.concurrent.CancellationException

/**
 * Read-or-nothing. Runs a read and returns null if it fails, marking the server
 * unreachable. Cancellation is rethrown rather than swallowed.
 */
class PlexPresenceProbe {
    var unreachable = false
        private set

    suspend fun <T> read(block: suspend () -> T): T? = try {
        block()
    } catch (c: CancellationException) {
        throw c
    } catch (_: Exception) {
        // Once set, unreachable stays true; nothing here resets it.
        unreachable = true
        null
    }
}
