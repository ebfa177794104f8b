package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.secure.SecureStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Speichert Jellyfin-API-Keys pro Server im [SecureStore]; der
 * Konto-Schlüssel ist die `serverId`.
 *
 * Schreiben und Löschen werden jeweils durch erneutes Lesen
 * verifiziert.
 */
class JellyfinKeychain(
    private val store: SecureStore,
) {
    /**
     * Schreibt den API-Key für den angegebenen Server. Wirft
     * [JellyfinClient.Failure.KeyNotStored], wenn das Schreiben
     * fehlschlägt oder der zurückgelesene Key abweicht.
     */
    suspend fun write(key: String, serverId: String) {
        // The write result is kept and a read-back still follows, so a store that reports success
        // but keeps a different or empty value is also caught.
        val stored = withContext(Dispatchers.IO) { store.write(serverId, key) }
        val read = readOrNull(serverId)
        if (!stored || read != key) {
            // The code tells the cases apart: -1 when the store rejected the write, 0 when it
            // accepted it but the read-back differs.
            throw JellyfinClient.Failure.KeyNotStored(if (stored) 0 else -1)
        }
    }

    /**
     * Löscht den API-Key für den angegebenen Server. Wirft
     * [JellyfinClient.Failure.KeyNotRemoved], wenn danach noch ein Key
     * lesbar ist.
     */
    suspend fun deleteKey(serverId: String) {
        withContext(Dispatchers.IO) { store.delete(serverId) }
        // Verifiziert, dass der Key nun tatsächlich fehlt.
        val remaining = readOrNull(serverId)
        // A delete that the store ignored leaves a readable key, and that raises here.
        if (remaining != null) {
            throw JellyfinClient.Failure.KeyNotRemoved(0)
        }
    }

    /**
     * Liest den API-Key für den angegebenen Server. Wirft
     * [JellyfinClient.Failure.NoKey], wenn kein oder ein leerer Key
     * gespeichert ist.
     */
    suspend fun readKey(serverId: String): String {
        val raw = withContext(Dispatchers.IO) { store.read(serverId) }
        // An empty stored string counts as missing, so callers never receive an empty key.
        return raw?.ifEmpty { null } ?: throw JellyfinClient.Failure.NoKey()
    }

    /**
     * Only NoKey becomes null; any other failure from the read still propagates to write and
     * deleteKey.
     */
    private suspend fun readOrNull(serverId: String): String? = try {
        readKey(serverId)
    } catch (_: JellyfinClient.Failure.NoKey) {
        null
    }

    companion object {
        /** Service-Name der Jellyfin-Einträge. */
        const val SERVICE = "com.orgo.jellyfin"
    }
}
