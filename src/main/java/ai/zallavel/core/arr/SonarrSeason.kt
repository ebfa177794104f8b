package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * Per-season monitored setting in the series object. Null fields are
 * left out of [toJson].
 */
data class SonarrSeason(
    val seasonNumber: Int?,
    val monitored: Boolean?
) {
    /**
     * A partial object can be built, since absent keys are omitted instead of written as JSON
     * null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        putIfNotNull("seasonNumber", seasonNumber)
        putIfNotNull("monitored", monitored)
    }

    companion object {
        /**
         * Never fails on missing keys; each absent field simply stays null.
         */
        fun fromJson(o: JSONObject): SonarrSeason = SonarrSeason(
            seasonNumber = o.optIntOrNull("seasonNumber"),
            monitored = o.optBoolOrNull("monitored")
        )
    }
}
