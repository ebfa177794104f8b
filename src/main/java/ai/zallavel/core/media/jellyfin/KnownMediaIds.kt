package ai.zallavel.core.media.jellyfin

import org.json.JSONObject

/**
 * The provider identities confirmed so far, keyed by relative path.
 *
 * Three properties keep it self-cleaning:
 * - **Last write wins.** [Known] only ever says what is known right now.
 * - **Source precedence.** A Plex read-back may fill a path nothing else claimed, never
 *   overwrite a Radarr or Sonarr entry.
 * - **Rejections.** A rejected (path, ids) pair is remembered, so the same identity is not
 *   recorded for that path again.
 */
class KnownMediaIds {
    private val _byPath = linkedMapOf<String, Known>()
    private val _rejected = linkedMapOf<String, MediaProviderIds>()

    val byPath: Map<String, Known> get() = _byPath
    val rejected: Map<String, MediaProviderIds> get() = _rejected

    /** Where a write came from. */
    enum class Source(val raw: String, val displayName: String) {
        /** The media server's own database; the lowest rank. */
        PLEX("plex", "Plex"),
        RADARR("radarr", "Radarr"),
        SONARR("sonarr", "Sonarr");

        /** Larger outranks smaller; a write never displaces what outranks it. */
        val rank: Int get() = if (this == PLEX) 0 else 1

        companion object {
            fun of(raw: String): Source? = entries.firstOrNull { it.raw == raw }
        }
    }

    /** A confirmed identity and the source that established it. */
    data class Known(val ids: MediaProviderIds, val source: Source)

    /**
     * Records a confirmed identity for [path]. A re-recorded identity refreshes the entry. Empty
     * ids are ignored, and so is a (path, ids) pair that was rejected.
     */
    fun record(ids: MediaProviderIds, path: String, source: Source) {
        if (ids.isEmpty) return
        val key = MediaPath.key(path)
        /**
         * A key is blocked only for the exact ids rejected there; different ids for the same path
         * still record.
         */
        if (_rejected[key] == ids) return
        // Last write wins within a rank, but a lower-ranked write never displaces a
        // higher-ranked one.
        val existing = _byPath[key]
        /**
         * Equal ranks fall through, so Radarr and Sonarr overwrite each other and Plex overwrites
         * Plex.
         */
        if (existing != null && existing.source.rank > source.rank) return
        _byPath[key] = Known(ids, source)
    }

    /**
     * Rejects a (path, ids) pair, and drops the confirmed entry for [path] if it holds those ids.
     */
    fun reject(ids: MediaProviderIds, path: String) {
        val key = MediaPath.key(path)
        // One rejection per path: a later reject for the same path replaces the earlier ids.
        _rejected[key] = ids
        val current = _byPath[key]
        // A different identity already confirmed for the path stays; only the rejected pair is
        // dropped.
        if (current?.ids == ids) _byPath.remove(key)
    }

    /** The confirmed identity with its source for [path], or `null`. */
    fun known(path: String?): Known? = path?.let { _byPath[MediaPath.key(it)] }

    /**
     * Folds [other] into this one. Rejections apply first, so a rejection can both clear an
     * entry and overrule an acceptance for the same pair. Accepted identities then merge entry
     * by entry under the source rule.
     */
    fun merge(other: KnownMediaIds) {
        // Order matters: were acceptances recorded first, a rejected pair from the same source
        // could still land and then be cleared, but one already here would survive differently.
        for ((path, ids) in other._rejected) reject(ids, path)
        for ((path, known) in other._byPath) record(known.ids, path, known.source)
    }

    val count: Int get() = _byPath.size

    /** An independent copy. */
    fun copy(): KnownMediaIds = KnownMediaIds().also {
        // The maps are copied but the Known and MediaProviderIds values inside are shared.
        it._byPath.putAll(_byPath)
        it._rejected.putAll(_rejected)
    }

    override fun equals(other: Any?): Boolean =
        other is KnownMediaIds && other._byPath == _byPath && other._rejected == _rejected

    /**
     * Consistent with equals: both maps take part, and LinkedHashMap equality ignores insertion
     * order.
     */
    override fun hashCode(): Int = 31 * _byPath.hashCode() + _rejected.hashCode()

    /** Flat wire form: one entry per path, and rejections as a path → ids map. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("byPath", JSONObject().apply {
            for ((path, known) in _byPath) put(
                path,
                JSONObject().put("ids", known.ids.toJson()).put("source", known.source.raw)
            )
        })
        put("rejected", JSONObject().apply {
            for ((path, ids) in _rejected) put(path, ids.toJson())
        })
    }

    companion object {
        fun fromJson(json: JSONObject): KnownMediaIds {
            val result = KnownMediaIds()
            val byPath = json.obj("byPath") ?: throw IllegalArgumentException("byPath")
            for (path in byPath.keys()) {
                val row = byPath.obj(path) ?: throw IllegalArgumentException("byPath.$path")
                val ids = row.obj("ids") ?: throw IllegalArgumentException("byPath.$path.ids")
                val source = row.str("source")?.let { Source.of(it) }
                    ?: throw IllegalArgumentException("byPath.$path.source")
                // Keys are stored as read, without MediaPath.key, and the source rule is not
                // applied; the JSON is taken to come from toJson.
                result._byPath[path] = Known(MediaProviderIds.fromJson(ids), source)
            }
            // A missing "rejected" object yields no rejections, while a missing "byPath" throws.
            json.obj("rejected")?.let { rejected ->
                for (path in rejected.keys()) {
                    result._rejected[path] = MediaProviderIds.fromJson(
                        rejected.obj(path) ?: throw IllegalArgumentException("rejected.$path")
                    )
                }
            }
            return result
        }
    }
}
