/*
 * Describes a rule that sends a movie to one folder when its certification is in a chosen set. The
 * rule can also carry an optional bookmark. toJson stores the certifications as their raw strings,
 * and fromJson reads back the same keys.
 */
package ai.zallavel.core.settings

import org.json.JSONArray
import org.json.JSONObject

/** Sends movies carrying any of the checked certifications to the folder. */
data class MovieRatingRule(
    val id: String = newId(),
    val certifications: List<ContentCertification> = listOf(ContentCertification.G),
    val targetDirectory: String = "",
    val bookmarkData: String? = null,
) {
    val hasFolderPath: Boolean get() = targetDirectory.isNotEmpty()

    val summary: String
        get() = if (certifications.isEmpty()) "No ratings selected"
        else certifications.joinToString(", ") { it.displayName }

    /**
     * Trims and uppercases both sides before comparing, so the input " pg " matches a raw value of
     * "pg" or "Pg". An empty certification list never matches.
     */
    fun matches(certification: String): Boolean {
        val wanted = certification.trim().uppercase()
        return certifications.any { it.raw.uppercase() == wanted }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("certifications", JSONArray(certifications.map { it.raw }))
        .put("targetDirectory", targetDirectory)
        .putOpt("bookmarkData", bookmarkData)

    companion object {
        fun fromJson(o: JSONObject) = MovieRatingRule(
            id = o.getString("id"),
            certifications = o.strings("certifications").map {
                // An unknown certification string throws, so the whole rule fails to load.
                ContentCertification.of(it)
                    ?: throw IllegalStateException("certification $it")
            },
            targetDirectory = o.optString("targetDirectory", ""),
            bookmarkData = o.optStringOrNull("bookmarkData"),
        )
    }
}
