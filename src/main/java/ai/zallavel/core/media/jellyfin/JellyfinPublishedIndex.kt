package ai.zallavel.core.media.jellyfin

import org.json.JSONArray
import org.json.JSONObject

/// A published Jellyfin library index: int-keyed remote id maps for movies
/// and series plus their titles, stamped with the server's own id.
data class JellyfinPublishedIndex(
    val serverId: String,
    val movies: Map<Int, String>,
    val series: Map<Int, String>,
    val movieTitles: List<String>,
    val seriesTitles: List<String>,
) {
    /// Wire payload: int keys as text (JSON keys are strings), remote-id values,
    /// `{"server_id","movies","series","movie_titles","series_titles"}`.
    val wirePayload: JSONObject
        get() = JSONObject().put("server_id", serverId).apply {
            put("movies", movies.stringKeyed())
            put("series", series.stringKeyed())
            // Titles go out in their current order; only the fingerprint sorts them.
            put("movie_titles", JSONArray(movieTitles))
            put("series_titles", JSONArray(seriesTitles))
        }

    /// The change-detection fingerprint: ids and titles are SORTED, so
    /// enumeration-order jitter between two scans of an unchanged library
    /// produces an identical fingerprint.
    val fingerprint: String
        get() = listOf(
            serverId,
            movies.fingerprintLine(),
            series.fingerprintLine(),
            movieTitles.sorted().joinToString("\u001F"),
            seriesTitles.sorted().joinToString("\u001F"),
        ).joinToString("\n")

    private fun Map<Int, String>.stringKeyed(): JSONObject {
        val objectValue = JSONObject()
        // JSON object keys must be strings, so 7 is written as "7"; fromWire parses it back.
        forEach { (key, value) -> objectValue.put(key.toString(), value) }
        return objectValue
    }

    /**
     * Sorting by key makes {2=b, 1=a} and {1=a, 2=b} both read "1=a,2=b".
     */
    private fun Map<Int, String>.fingerprintLine(): String =
        entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }

    companion object {
        /// Rebuilds an index from its wire payload: the id maps are restored
        /// (non-numeric keys are dropped), the titles are not carried back and
        /// come back empty.
        fun fromWire(wire: JSONObject): JellyfinPublishedIndex {
            // A missing or empty server id, or either id map missing, is treated as an invalid
            // response rather than an empty library.
            val serverId = wire.str("server_id")?.takeIf { it.isNotEmpty() }
            val movies = wire.obj("movies")?.stringMap()
            val series = wire.obj("series")?.stringMap()
            if (serverId == null || movies == null || series == null) {
                throw JellyfinClient.Failure.InvalidResponse("jellyfin-library")
            }
            return JellyfinPublishedIndex(
                serverId = serverId,
                movies = movies.intKeyed(),
                series = series.intKeyed(),
                movieTitles = emptyList(),
                seriesTitles = emptyList(),
            )
        }

        private fun JSONObject.stringMap(): Map<String, String>? {
            val map = LinkedHashMap<String, String>()
            keys().forEach { key ->
                map[key] = str(key) ?: return null
            }
            return map
        }

        private fun Map<String, String>.intKeyed(): Map<Int, String> = buildMap {
            this@intKeyed.forEach { (key, value) ->
                key.toIntOrNull()?.let { put(it, value) }
            }
        }
    }
}
