package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.identity.KeyValueStore
import org.json.JSONArray

/// Persists quick-connect outcomes as `JellyfinQuickConnectOutcome` JSON rows
/// in one array value under [KEY]. Any unreadable row makes the whole outbox
/// load as empty.
class JellyfinQuickConnectOutbox(private val defaults: KeyValueStore) {

    fun load(): List<JellyfinQuickConnectOutcome> {
        val raw = defaults.getString(KEY, null) ?: return emptyList()
        return parseArray(raw)?.objects()
            ?.map { JellyfinQuickConnectOutcome.fromJson(it) ?: return emptyList() }
            ?: emptyList()
    }

    fun save(outcomes: List<JellyfinQuickConnectOutcome>) {
        // An empty list removes the key instead of storing "[]", so load sees no value and returns
        // empty.
        if (outcomes.isEmpty()) defaults.edit().remove(KEY).commit()
        else defaults.edit().putString(KEY, JSONArray(outcomes.map { it.toJson() }).toString()).commit()
    }

    companion object {
        const val KEY = "OrgoJellyfinQuickConnectOutboxV1"
    }
}
