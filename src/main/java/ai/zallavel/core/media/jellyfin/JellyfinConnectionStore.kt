/*
 * Persists one Jellyfin connection as a JSON string under a single key and announces each write
 * through a shared flow. Reads decode the stored string through the ActiveMediaServer wire format
 * and then require a user id, so a missing, malformed or non-Jellyfin entry reads as disconnected
 * rather than failing. Reads and writes share one lock.
 */
package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.ActiveMediaServer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/**
 * Where a Jellyfin connection is persisted, under its own key.
 */
public class JellyfinConnectionStore(
    private val defaults: KeyValueStore,
    private val key: String = DEFAULTS_KEY,
) {
    private val lock = Any()
    /**
     * The buffer of 16 lets tryEmit succeed without suspending while collectors lag; once it is
     * full, further signals are dropped.
     */
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 16)

    /** Emits after `save` and `clear`. */
    public val didChange: SharedFlow<Unit>
        get() = changes.asSharedFlow()

    /** The persisted connection, or null when disconnected.
     *
     * Stored as the `ActiveMediaServer.Jellyfin.wirePayload` plus the user fields.
     */
    public val current: JellyfinConnection?
        get() = synchronized(lock) {
            val raw = defaults.getString(key, null) ?: return@synchronized null
            val json = parseObject(raw) ?: return@synchronized null
            // A decode failure, or a server of another kind, yields null.
            val jellyfin = (runCatching { ActiveMediaServer.fromWire(json) }.getOrNull()
                as? ActiveMediaServer.Jellyfin) ?: return@synchronized null
            // An empty user id counts as missing, while a missing user name becomes empty.
            val userId = json.str("user_id")?.takeIf { it.isNotEmpty() }
                ?: return@synchronized null
            JellyfinConnection(
                config = jellyfin.config,
                userId = userId,
                userName = json.str("user_name").orEmpty(),
            )
        }

    public fun save(connection: JellyfinConnection) {
        val payload: JSONObject = ActiveMediaServer.Jellyfin(connection.config).wirePayload
            .put("user_id", connection.userId)
            .put("user_name", connection.userName)
        synchronized(lock) {
            defaults.edit().putString(key, payload.toString()).commit()
        }
        // Emitted only after commit has returned.
        changes.tryEmit(Unit)
    }

    public fun clear() {
        synchronized(lock) {
            defaults.edit().remove(key).commit()
        }
        changes.tryEmit(Unit)
    }

    public companion object {
        public const val DEFAULTS_KEY: String = "jellyfinConnection"
    }
}
