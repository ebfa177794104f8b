/*
 * Holds conflict-handling settings and round-trips them through org.json objects. fromJson
 * requires all five keys, since getString and getBoolean throw when one is missing, and reads an
 * unrecognized strategy string as UNKNOWN_STRATEGY_STAND_IN. toJson can take the previously stored
 * object so that unrecognized string survives a save.
 */
package ai.zallavel.core.settings

import org.json.JSONObject

data class ConflictPreferences(
    val defaultStrategy: ConflictResolutionStrategy = ConflictResolutionStrategy.AUTO_NUMBER,
    val alwaysPreferHighQuality: Boolean = false,
    val warnBeforeRenaming: Boolean = true,
    val autoResolveSimpleConflicts: Boolean = false,
    val showConflictsInPreview: Boolean = true,
) {
    /**
     * Pass the object this instance was read from as keeping; without it, an unrecognized strategy
     * is overwritten by defaultStrategy.raw.
     */
    fun toJson(keeping: JSONObject? = null): JSONObject = JSONObject()
        .put("defaultStrategy", strategyToStore(keeping))
        .put("alwaysPreferHighQuality", alwaysPreferHighQuality)
        .put("warnBeforeRenaming", warnBeforeRenaming)
        .put("autoResolveSimpleConflicts", autoResolveSimpleConflicts)
        .put("showConflictsInPreview", showConflictsInPreview)

    /**
     * Keeps a stored strategy this version does not know, as long as the current strategy is
     * still the stand-in it was read back as.
     */
    private fun strategyToStore(keeping: JSONObject?): String {
        val stored = keeping?.optString("defaultStrategy").orEmpty()
        // Only a non-empty stored value that no enum entry's raw label matches counts as unknown.
        val unknown = stored.isNotEmpty() && ConflictResolutionStrategy.of(stored) == null
        // Example: stored "Keep everything" reads back as AUTO_NUMBER and is written back
        // unchanged; after switching to APPEND_DATE, "Add date suffix" is written instead.
        return if (unknown && defaultStrategy == UNKNOWN_STRATEGY_STAND_IN) stored
        else defaultStrategy.raw
    }

    companion object {
        val UNKNOWN_STRATEGY_STAND_IN = ConflictResolutionStrategy.AUTO_NUMBER

        fun fromJson(o: JSONObject): ConflictPreferences = ConflictPreferences(
            defaultStrategy = ConflictResolutionStrategy.of(o.getString("defaultStrategy"))
                // An unknown strategy is read as the stand-in.
                ?: UNKNOWN_STRATEGY_STAND_IN,
            alwaysPreferHighQuality = o.getBoolean("alwaysPreferHighQuality"),
            warnBeforeRenaming = o.getBoolean("warnBeforeRenaming"),
            autoResolveSimpleConflicts = o.getBoolean("autoResolveSimpleConflicts"),
            showConflictsInPreview = o.getBoolean("showConflictsInPreview"),
        )
    }
}
