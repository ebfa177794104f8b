/*
 * Holds coarse facts about the setup and renders them as compact JSON with alphabetically ordered
 * keys; the companion helpers turn raw counts and byte sizes into the bucket strings stored in the
 * fields.
 */
package ai.zallavel.core.feedback

import org.json.JSONObject

/** Privacy-safe diagnostics summary: non-identifying buckets and flags, serialized as sorted-key JSON. */
data class FeedbackDiagnosticsSummary(
    val mediaServer: String = "none",
    val tmdbConfigured: Boolean = false,
    val librarySizeBucket: String = "under 500",
    val watcherOn: Boolean = false,
    val processingMode: String = "manual",
    val integrations: Map<String, Boolean> = emptyMap(),
    val osVersion: String = "",
    val chip: String = "",
    val ramBucket: String = "",
) {
    fun json(): String {
        // The integrations map becomes a nested object, with keys sorted and quoted and booleans
        // written bare.
        val integ = integrations.toSortedMap().entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key)}:${it.value}" }
        // Compact JSON with sorted keys; the slash escape org.json adds is stripped.
        val m = sortedMapOf(
            "media_server" to JSONObject.quote(mediaServer),
            "tmdb_configured" to tmdbConfigured.toString(),
            "library_size_bucket" to JSONObject.quote(librarySizeBucket),
            "watcher_on" to watcherOn.toString(),
            "processing_mode" to JSONObject.quote(processingMode),
            "integrations" to integ,
            "windows_version" to JSONObject.quote(osVersion),
            "chip" to JSONObject.quote(chip),
            "ram_bucket" to JSONObject.quote(ramBucket),
        )
        // Values in m are already JSON text, so they are joined without further quoting, and
        // sortedMapOf orders the outer keys.
        return m.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key)}:${it.value}" }.replace("\\/", "/")
    }

    companion object {
        /**
         * 2^30 bytes, so the buckets are in binary gigabytes.
         */
        private const val GB = 1073741824.0

        fun librarySizeBucket(count: Int): String = when {
            // Each bound belongs to the next bucket: 500 gives "500 to 2,000" and 10000 gives
            // "over 10,000"; negative counts land in "under 500".
            count < 500 -> "under 500"; count < 2000 -> "500 to 2,000"; count < 10000 -> "2,000 to 10,000"; else -> "over 10,000"
        }

        fun ramBucket(bytes: Long): String {
            // Floating-point division keeps fractions: 12 GiB is 12.0 and gives "8 to 16 GB",
            // while one byte short of 8 GiB stays "under 8 GB".
            val gb = bytes / GB
            return when { gb < 8 -> "under 8 GB"; gb < 16 -> "8 to 16 GB"; gb < 32 -> "16 to 32 GB"; gb < 64 -> "32 to 64 GB"; else -> "64 GB or more" }
        }
    }
}
