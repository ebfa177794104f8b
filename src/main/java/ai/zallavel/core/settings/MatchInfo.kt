/*
 * Stores the last match target and converts it to and from org.json objects, omitting year from
 * the output when it is null.
 */
package ai.zallavel.core.settings

import org.json.JSONObject

/** Last match target, serialised as JSON with camelCase keys. */
data class MatchInfo(val tmdbId: Int, val title: String, val year: String?) {
    fun toJson(): JSONObject = JSONObject()
        .put("tmdbId", tmdbId)
        .put("title", title)
        .putOpt("year", year)

    companion object {
        // getInt and getString throw JSONException when tmdbId or title is missing, so only year
        // may be absent.
        fun fromJson(o: JSONObject) = MatchInfo(
            tmdbId = o.getInt("tmdbId"),
            title = o.getString("title"),
            year = o.optStringOrNull("year"),
        )
    }
}
