package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * Radarr setup settings: the chosen root folder and quality profile plus a
 * handful of user-editable options, serialisable to and from JSON.
 */
data class RadarrTrashConfiguration(
    /** Selected Radarr server root folder ID. */
    val selectedRootFolderId: Int? = null,

    /** Selected Radarr server quality profile ID. */
    val selectedQualityProfileId: Int? = null,

    /**
     * When the movie is considered available for download. Defaults to
     * [MinimumAvailability.ANNOUNCED].
     */
    val minimumAvailability: MinimumAvailability = MinimumAvailability.ANNOUNCED,

    /** Whether each movie gets its own subfolder under the root. Default ON. */
    val useSeasonFolder: Boolean = true,

    /** Immediately search when adding a movie. Default ON. */
    val searchOnAdd: Boolean = true,

    /** Raw value of the quality tier picked during setup, optional. */
    val qualityTier: String? = null,

    /** Sync mode selected by the user, optional. */
    val syncMode: SyncMode? = null,
) {
    /**
     * The raw strings are what toJson writes and fromJson reads back, so renaming one makes
     * previously stored values fall back to ANNOUNCED.
     */
    enum class MinimumAvailability(val raw: String) {
        ANNOUNCED("announced"),
        IN_CINEMAS("inCinemas"),
        RELEASED("released"),
        PRE_DB("preDB");

        val displayName: String get() = when (this) {
            ANNOUNCED -> "Announced"
            IN_CINEMAS -> "In Cinemas"
            RELEASED -> "Physical/Web Release"
            PRE_DB -> "PreDB"
        }

        /** Docs sentence shown under the picker. */
        val description: String get() = when (this) {
            ANNOUNCED -> "As soon as the movie is announced"
            IN_CINEMAS -> "When the movie is in theaters"
            RELEASED -> "When physically released or on streaming"
            PRE_DB -> "From scene release databases"
        }

        companion object {
            /**
             * Matching is exact and case-sensitive; a null, unknown or differently cased value
             * returns null so callers can pick their own default.
             */
            fun of(raw: String?): MinimumAvailability? = entries.firstOrNull { it.raw == raw }
        }
    }

    /**
     * fromJson never throws on bad values: an unknown minimumAvailability becomes ANNOUNCED and
     * the two flags become true when absent.
     */
    companion object {
        // Missing or unknown values fall back to the constructor defaults.
        fun fromJson(o: JSONObject): RadarrTrashConfiguration = RadarrTrashConfiguration(
            selectedRootFolderId = o.optIntOrNull("selectedRootFolderId"),
            selectedQualityProfileId = o.optIntOrNull("selectedQualityProfileId"),
            minimumAvailability = MinimumAvailability.of(o.optStringOrNull("minimumAvailability")) ?: MinimumAvailability.ANNOUNCED,
            useSeasonFolder = o.optBoolOrNull("useSeasonFolder") ?: true,
            searchOnAdd = o.optBoolOrNull("searchOnAdd") ?: true,
            qualityTier = o.optStringOrNull("qualityTier"),
            syncMode = SyncMode.of(o.optStringOrNull("syncMode")),
        )
    }

    /**
     * Null IDs, tier and sync mode are left out rather than written as JSON null, so a round trip
     * restores them as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .putIfNotNull("selectedRootFolderId", selectedRootFolderId)
        .putIfNotNull("selectedQualityProfileId", selectedQualityProfileId)
        .put("minimumAvailability", minimumAvailability.raw)
        .put("useSeasonFolder", useSeasonFolder)
        .put("searchOnAdd", searchOnAdd)
        .putIfNotNull("qualityTier", qualityTier)
        .putIfNotNull("syncMode", syncMode?.raw)
}
