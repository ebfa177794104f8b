package ai.zallavel.core.media

import ai.zallavel.core.identity.KeyValueStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * The household's active media server on this device, persisted in a [KeyValueStore].
 *
 * A stored value that cannot be read falls back to the household default.
 */
class ActiveMediaServerStore(
    private val store: KeyValueStore,
    private val key: String = DEFAULTS_KEY,
) {
    data class Change(
        val previous: ActiveMediaServer,
        val current: ActiveMediaServer,
    )

    private val lock = Any()
    /**
     * An unparsable stored string is swallowed here and the household default used instead, so
     * construction never throws on bad persisted data.
     */
    private val state: MutableStateFlow<ActiveMediaServer> =
        MutableStateFlow(
            store.getString(key, null)
                ?.let { runCatching { ActiveMediaServer.fromWire(JSONObject(it)) }.getOrNull() }
                ?: ActiveMediaServer.householdDefault,
        )

    /**
     * tryEmit never suspends; with 16 buffered slots, a burst beyond that while collectors lag
     * drops the extra changes.
     */
    private val changes = MutableSharedFlow<Change>(extraBufferCapacity = 16)

    /** The setting this device currently routes against. */
    val current: ActiveMediaServer
        get() = state.value

    val flow: StateFlow<ActiveMediaServer>
        get() = state.asStateFlow()

    /** Emits each change after the new value has been stored. */
    val didChange: SharedFlow<Change>
        get() = changes.asSharedFlow()

    /**
     * Caches [new] if it differs from what is held, and returns the previous value when it did.
     */
    fun apply(new: ActiveMediaServer): ActiveMediaServer? {
        // The compare, state update and persist happen under one lock so two concurrent applies
        // cannot both see the same old value and each report a change.
        val previous =
            synchronized(lock) {
                val old = state.value
                // Equal values return null, so callers treat null as "nothing changed" and no
                // change is emitted.
                if (old == new) return null
                state.value = new
                store.edit().putString(key, new.wirePayload.toString()).commit()
                old
            }
        // Emitted outside the lock so collectors run without holding it, after the value is
        // already persisted.
        changes.tryEmit(Change(previous = previous, current = new))
        return previous
    }

    companion object {
        const val DEFAULTS_KEY = "activeMediaServer"
    }
}
