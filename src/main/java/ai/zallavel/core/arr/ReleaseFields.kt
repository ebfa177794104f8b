package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * The release fields the rejection classifier and force-search use, lifted once
 * off a decoded `/release` [JSONObject].
 *
 * Only stable fields are extracted (guid/title/indexer/size/seeders/
 * rejections/languages/quality).
 */
internal class ReleaseFields(o: JSONObject) {
    // Identity
    val guid: String? = o.optStringOrNull("guid")
    val title: String? = o.optStringOrNull("title")
    val indexerId: Int? = o.optIntOrNull("indexerId")
    val indexer: String? = o.optStringOrNull("indexer")
    /**
     * The size is read as any Number so both Int and Long decodes become a Long. A quoted numeric
     * string gives null here.
     */
    val size: Long? = (o.opt("size") as? Number)?.toLong()
    val seeders: Int? = o.optIntOrNull("seeders")

    // Eligibility primitives (tolerate absent keys)
    val customFormatScore: Int? = o.optIntOrNull("customFormatScore")
    /**
     * An absent or non-boolean "rejected" counts as false, independent of rejectionReasons.
     */
    val rejected: Boolean = o.optBoolOrNull("rejected") ?: false
    // Rejections may be plain strings or objects carrying a `reason`.
    val rejectionReasons: List<String> = o.optJSONArray("rejections")?.let { arr ->
        (0 until arr.length()).mapNotNull { i ->
            when (val v = arr.opt(i)) {
                is String -> v
                is JSONObject -> v.optStringOrNull("reason")
                else -> null
            }
        }
    } ?: emptyList()

    // Quality / language shapes
    val languageNames: List<String> =
        o.optJSONArray("languages").objects().mapNotNull { it.optStringOrNull("name") }
    /**
     * The name is nested as quality.quality.name. A missing object at either level gives null
     * rather than throwing.
     */
    val qualityName: String? =
        o.optJSONObject("quality")?.optJSONObject("quality")?.optStringOrNull("name")
}
