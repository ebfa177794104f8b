package ai.zallavel.core.arr

import org.json.JSONObject

// One entry of Sonarr's alternateTitles — an alternate name for the
// series, optionally tied to a season.
data class SonarrAlternateTitle(val title: String, val seasonNumber: Int?) {
    /**
     * seasonNumber is omitted when null, so a title not tied to a season serialises as just
     * {"title": ...}.
     */
    fun toJson(): JSONObject {
        val o = JSONObject().put("title", title)
        return o.putIfNotNull("seasonNumber", seasonNumber)
    }

    companion object {
        /**
         * title is required and throws if absent; seasonNumber missing or non-int becomes null.
         */
        fun fromJson(o: JSONObject): SonarrAlternateTitle = SonarrAlternateTitle(
            title = o.getString("title"),
            seasonNumber = o.optIntOrNull("seasonNumber")
        )
    }
}
