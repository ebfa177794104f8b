/*
 * Stores a user's manual match override for a title and converts it to and from JSON; the settings
 * store keys these records by the lowercased, trimmed trigger title.
 */
package ai.zallavel.core.settings

import org.json.JSONObject

/**
 * A user rematch override keyed by `triggerTitle`.
 */
data class UserRematchRecord(
    val triggerTitle: String,
    val originalMatch: MatchInfo?,
    val overrideMatch: MatchInfo,
) {
    val id: String get() = triggerTitle

    /**
     * putOpt omits a null originalMatch, which fromJson reads back as null.
     */
    fun toJson(): JSONObject = JSONObject().put("triggerTitle", triggerTitle)
        .putOpt("originalMatch", originalMatch?.toJson())
        .put("overrideMatch", overrideMatch.toJson())

    companion object {
        fun fromJson(o: JSONObject): UserRematchRecord = UserRematchRecord(
            triggerTitle = o.getString("triggerTitle"),
            originalMatch = o.optJSONObject("originalMatch")?.let(MatchInfo::fromJson),
            overrideMatch = MatchInfo.fromJson(o.getJSONObject("overrideMatch")),
        )
    }
}
