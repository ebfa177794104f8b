package ai.zallavel.core.tmdb

import org.json.JSONObject

// ── Watch providers ──────────────────────────────────────────

/** A single streaming provider entry from the response for a specific region code. */
data class TMDBWatchProvider(
    val providerId: Int,
    val providerName: String,
    val logoPath: String?,
    /** TMDB may omit this field. Return null cleanly — do not throw. */
    val displayPriority: Int?,
    /**
     * The full `display_priorities` map (locale → priority), when present.
     * null when the response omits the field.
     */
    val displayPriorities: Map<String, Int>?
) {
    /**
     * Alias of providerId, so code that reads a plain id gets the same value as the provider_id
     * field.
     */
    val id: Int get() = providerId

    /**
     * In display_priorities, keys whose value optInt32 yields null are dropped, so an empty or
     * all-skipped object gives an empty map, not null.
     */
    companion object {
        /**
         * Parses one provider entry. `display_priority` and `display_priorities`
         * are both optional — never throw when absent.
         */
        fun parse(json: JSONObject): TMDBWatchProvider = TMDBWatchProvider(
            providerId = json.reqInt("provider_id"),
            providerName = json.reqStr("provider_name"),
            logoPath = json.optStr("logo_path"),
            displayPriority = json.optInt32("display_priority"),
            displayPriorities = json.optObj("display_priorities")?.let { prios ->
                prios.keys().asSequence().mapNotNull { key ->
                    prios.optInt32(key)?.let { key to it }
                }.toMap()
            }
        )
    }
}
