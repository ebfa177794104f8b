/*
 * Round-trips the dedup cache through org.json: toJson writes both collections as arrays, and
 * fromJson reads them back, tolerating missing keys.
 */
package ai.zallavel.core.rename

import org.json.JSONArray
import org.json.JSONObject

/** Persisted dedup cache, stored as JSON. */
data class DedupCache(
    val outputPaths: List<String>,
    val outputFilenames: Set<String>,
    val legacyExpiry: Long?,
) {
    /**
     * A null legacyExpiry is left out rather than written, and fromJson turns that absent key back
     * into null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("outputPaths", JSONArray(outputPaths))
        .put("outputFilenames", JSONArray(outputFilenames.toList()))
        .also { if (legacyExpiry != null) it.put("legacyExpiry", legacyExpiry) }

    companion object {
        fun fromJson(o: JSONObject) = DedupCache(
            outputPaths = o.readStrings("outputPaths"),
            outputFilenames = o.readStrings("outputFilenames").toSet(),
            legacyExpiry = if (o.has("legacyExpiry")) o.getLong("legacyExpiry") else null,
        )

        private fun JSONObject.readStrings(key: String): List<String> {
            // A missing or non-array key yields an empty list instead of throwing.
            val a = optJSONArray(key) ?: return emptyList()
            return (0 until a.length()).map { a.getString(it) }
        }
    }
}
