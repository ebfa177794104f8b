package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * A language profile as listed by the app: its id and display name.
 */
data class LanguageProfile(
    val id: Int,
    val name: String,
) {
    companion object {
        /**
         * Both keys are required: a missing or non-string-convertible "id" or a missing "name"
         * throws JSONException rather than yielding a default.
         */
        fun fromJson(o: JSONObject): LanguageProfile = LanguageProfile(
            id = o.getInt("id"),
            name = o.getString("name"),
        )
    }
}
