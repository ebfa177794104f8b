package ai.zallavel.core.lists

import org.json.JSONArray
import org.json.JSONObject

/** A certification limit: a country and the rating values allowed for it. */
data class CuratedCertificationFilter(val country: String, val values: List<String> = emptyList()) {
    /**
     * Values are always written, even when empty.
     */
    fun toJson(): JSONObject = JSONObject().put("country", country).put("values", JSONArray(values))

    companion object {
        // A missing country becomes an empty string, and missing values an empty list.
        fun parse(o: JSONObject): CuratedCertificationFilter =
            CuratedCertificationFilter(o.str("country").orEmpty(), o.strs("values"))
    }
}
