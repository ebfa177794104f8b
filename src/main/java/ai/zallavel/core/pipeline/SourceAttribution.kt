package ai.zallavel.core.pipeline

import org.json.JSONObject
import java.time.Instant

/**
 * Who requested an item and when. The date is stored in the
 * [sinceReferenceDate] encoding. [fromJson] returns null whenever either
 * field is missing or malformed.
 */
data class SourceAttribution(val source: String, val addedDate: Instant) {
    /**
     * The date is written with sinceReferenceDate so fromJson can read it back with
     * instantSinceReferenceDate.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("source", source)
        .put("addedDate", addedDate.sinceReferenceDate)

    companion object {
        fun fromJson(json: JSONObject): SourceAttribution? {
            val source = json.opt("source") as? String ?: return null
            // Any JSON number is accepted, so an integer-encoded date parses the same as a
            // fractional one.
            val added = (json.opt("addedDate") as? Number)?.toDouble() ?: return null
            return SourceAttribution(source, instantSinceReferenceDate(added))
        }
    }
}
