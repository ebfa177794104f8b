package ai.zallavel.core.settings

import org.json.JSONArray
import org.json.JSONObject

/** One user rule: a category type/name plus its keywords and move destination. */
data class MovieCategoryRule(
    val id: String = newId(),
    val categoryType: MovieCategoryType,
    val name: String,
    val isEnabled: Boolean = false,
    val icon: String = "folder.badge.gearshape",
    val keywords: List<String> = emptyList(),
    val targetDirectory: String = "",
    /** Persisted destination handle, if any. */
    val bookmarkData: String? = null,
) {
    /**
     * An empty string means no destination has been chosen.
     */
    val hasFolderPath: Boolean get() = targetDirectory.isNotEmpty()

    /** Return a copy with the keywords of every preset release newer than [after] for the bound
     *  type added — additively (only keywords not already present, compared case-insensitively
     *  against the current keywords). */
    fun applyingPresetKeywordUpdates(after: Int): MovieCategoryRule {
        // The lowercased set is built once from the original keywords and never grows inside the
        // loop.
        val have = keywords.map { it.lowercase() }.toSet()
        val merged = keywords.toMutableList()
        for (update in MovieCategoryType.presetKeywordUpdates) {
            // Only releases newer than the version already applied to this rule are added, so
            // passing currentPresetKeywordVersion makes the call a no-op.
            if (update.version <= after) continue
            if (update.type != categoryType) continue
            // A keyword already in the rule is skipped case-insensitively, but keywords added by
            // an earlier update are checked only by exact match, so two updates can both add a
            // keyword that differs only in case.
            merged += update.keywords.filter { it.lowercase() !in have && it !in merged }
        }
        return copy(keywords = merged)
    }

    /**
     * putOpt leaves the bookmarkData key out when it is null, and fromJson then reads it back as
     * null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("categoryType", categoryType.raw).put("name", name)
        .put("isEnabled", isEnabled).put("icon", icon)
        .put("keywords", JSONArray(keywords)).put("targetDirectory", targetDirectory)
        .putOpt("bookmarkData", bookmarkData)

    /**
     * fromJson throws when id, categoryType or name is missing, or when categoryType matches no
     * entry's raw value.
     */
    companion object {
        /** A fresh preset rule for the given type. */
        fun preset(type: MovieCategoryType) = MovieCategoryRule(
            categoryType = type,
            name = type.raw,
            icon = type.defaultIcon,
            keywords = type.defaultKeywords,
        )

        /** Rule rebuilt from JSON; missing optional fields (isEnabled/icon/keywords/…) fall back to defaults. */
        fun fromJson(o: JSONObject) = MovieCategoryRule(
            id = o.getString("id"),
            categoryType = MovieCategoryType.of(o.getString("categoryType")) ?: error("category type"),
            name = o.getString("name"),
            isEnabled = o.optBoolean("isEnabled", false),
            icon = o.optString("icon", "folder.badge.gearshape"),
            keywords = o.strings("keywords"),
            targetDirectory = o.optString("targetDirectory", ""),
            bookmarkData = o.optStringOrNull("bookmarkData"),
        )
    }
}
