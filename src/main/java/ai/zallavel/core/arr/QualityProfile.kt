package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * A quality profile as listed by Radarr or Sonarr: its id and display name (the setup wizard and
 * the connection's default profile pick from these).
 */
data class QualityProfile(
    val id: Int,
    val name: String,
) {
    companion object {
        /** Both keys are required, as for [LanguageProfile]: a missing one throws JSONException. */
        fun fromJson(o: JSONObject): QualityProfile = QualityProfile(
            id = o.getInt("id"),
            name = o.getString("name"),
        )
    }
}
