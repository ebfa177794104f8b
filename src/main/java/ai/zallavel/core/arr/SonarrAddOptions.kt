package ai.zallavel.core.arr

import org.json.JSONObject

// Sonarr's "what to do once added" block: whether to search for missing
// episodes, and which episodes to monitor. monitor is left out of the JSON
// when null.
data class SonarrAddOptions(
    val searchForMissingEpisodes: Boolean = true,
    val monitor: String? = null
) {
    /**
     * monitor is added only when non-null, so Sonarr sees no key at all rather than a JSON null.
     */
    fun toJson(): JSONObject {
        val o = JSONObject().put("searchForMissingEpisodes", searchForMissingEpisodes)
        return o.putIfNotNull("monitor", monitor)
    }
}
