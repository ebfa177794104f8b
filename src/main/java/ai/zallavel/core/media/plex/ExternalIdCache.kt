package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Persists the outcome of resolving an external id to a TMDb id, so a resolved id
 * costs ONE TMDb lookup rather than one per scan.
 */
class ExternalIdCache(
    private val defaults: KeyValueStore,
    private val nowSeconds: () -> Double,
) {
    private data class Entry(val tmdbId: Int?, val at: Double) // tmdbId = null caches a miss

    /**
     * Loaded on first use, so building the cache does not read the store.
     */
    private val entries: MutableMap<String, Entry> by lazy { load() }
    private var dirty = false

    /**
     * The outcome of resolving one external id. [Failed] means the lookup itself threw —
     * NEVER cached, so it is retried next time, unlike a genuine, cacheable [Unknown] miss.
     */
    sealed interface Answer {
        data class Found(val tmdbId: Int) : Answer
        data object Unknown : Answer
        data object Failed : Answer
    }

    /**
     * Resolves `source:externalId` to a TMDb id, consulting and recording the cache.
     * A known TMDb hit never expires; a remembered miss is trusted for
     * [UNRESOLVED_RETENTION], then retried.
     */
    suspend fun resolve(externalId: String, source: String, client: TmdbExternalIdLookup): Answer {
        val key = "$source:$externalId"
        val known = entries[key]
        if (known?.tmdbId != null) return Answer.Found(known.tmdbId)
        // A miss within the last 24h is answered from memory; at exactly 86400 seconds old it is
        // asked again.
        if (known != null && nowSeconds() - known.at < UNRESOLVED_RETENTION) return Answer.Unknown

        val fetched = try {
            client.firstTmdbId(externalId, source)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return Answer.Failed // don't cache a transient failure
        }

        // A miss is stored too, with tmdbId null, so a repeat lookup is skipped until it ages out.
        entries[key] = Entry(tmdbId = fetched, at = nowSeconds())
        dirty = true
        return if (fetched != null) Answer.Found(fetched) else Answer.Unknown
    }

    /** Persist, only if anything changed since load. */
    fun save() {
        if (!dirty) return
        val root = JSONObject()
        for ((key, entry) in entries) {
            root.put(key, JSONObject().put("at", entry.at).put("tmdb", entry.tmdbId ?: JSONObject.NULL))
        }
        // Rewrites the whole map under one key, so entries that have aged out are kept as well.
        defaults.edit().putString(KEY, root.toString()).commit()
        dirty = false
    }

    private fun load(): MutableMap<String, Entry> {
        val raw = defaults.getString(KEY, null) ?: return mutableMapOf()
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return mutableMapOf()
        val out = mutableMapOf<String, Entry>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val o = root.optJSONObject(key) ?: continue
            out[key] = Entry(
                tmdbId = (o.opt("tmdb") as? Number)?.toInt(),
                at = o.optDouble("at", 0.0),
            )
        }
        return out
    }

    companion object {
        const val KEY = "plexWatchedExternalIdCacheV1"

        /** How long to believe a remembered miss before re-asking TMDb: 24h. */
        const val UNRESOLVED_RETENTION: Double = 24 * 60 * 60.0
    }
}
