/*
 * Stores a per-epoch restore stamp for each server/user link in a key-value store. startEpoch
 * writes the time, markRestored stamps links with that value, and pending returns links whose
 * stamp differs. Each call rereads both stored values.
 */
package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.identity.KeyValueStore
import java.time.Instant
import org.json.JSONObject

/**
 * Tracks which `(server, Orgo user, Jellyfin user)` links have been restored in the current
 * epoch. Starting a new epoch makes every link pending again.
 */
class JellyfinPlacementLedger(
    private val defaults: KeyValueStore,
    private val namespace: String = "",
) {
    /**
     * The epoch is saved as decimal seconds, so 1,500 ms becomes "1.5". Any new value leaves older
     * stamps unequal, which makes every link pending again.
     */
    fun startEpoch(now: Instant = Instant.now()) {
        defaults.edit()
            .putString(epochKey, (now.toEpochMilli() / 1_000.0).toString())
            .commit()
    }

    private val epochKey: String get() = "${namespace}OrgoJellyfinSwitchEpochV1"
    private val restoredKey: String get() = "${namespace}OrgoJellyfinPlacementRestoredV1"

    private fun key(link: JellyfinMemberLink, serverId: String): String =
        "$serverId/${link.orgoUserId}/${link.jellyfinUserId}"

    /**
     * A missing or unparsable epoch reads as 0.0, so stamps written before any startEpoch still
     * match.
     */
    private fun epoch(): Double =
        defaults.getString(epochKey, null)?.toDoubleOrNull() ?: 0.0

    private fun restored(): MutableMap<String, Double> {
        val raw = defaults.getString(restoredKey, null) ?: return HashMap()
        val obj = parseObject(raw) ?: return HashMap()
        val out = HashMap<String, Double>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            double(obj, k)?.let { out[k] = it }
        }
        return out
    }

    fun pending(links: List<JellyfinMemberLink>, serverId: String): List<JellyfinMemberLink> {
        val epoch = epoch()
        val done = restored()
        return links.filter { done[key(it, serverId)] != epoch }
    }

    fun markRestored(links: List<JellyfinMemberLink>, serverId: String) {
        val epoch = epoch()
        val done = restored()
        links.forEach { done[key(it, serverId)] = epoch }
        // The whole map is rewritten, and stamps from older epochs are kept.
        defaults.edit().putString(restoredKey, JSONObject(done).toString()).commit()
    }
}
