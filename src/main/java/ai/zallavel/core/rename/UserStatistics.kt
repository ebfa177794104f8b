/*
 * Holds a user's cumulative rename and match counters, derives accuracy and time-saved figures
 * from them, and converts to and from a JSONObject. toJSON writes every counter but leaves out
 * null dates and names, and fromJSON reads those same keys back, turning the stored date values
 * into Instants through SwiftCodable.
 */
package ai.zallavel.core.rename

import java.time.Instant
import org.json.JSONObject

data class UserStatistics(
    val totalFilesRenamed: Int = 0,
    val totalMoviesRenamed: Int = 0,
    val totalSeriesEpisodesRenamed: Int = 0,
    val totalAnimeEpisodesRenamed: Int = 0,
    val totalSuccessfulMatches: Int = 0,
    val totalFailedMatches: Int = 0,
    val totalRematches: Int = 0,
    val totalManualSearches: Int = 0,
    val firstRenameDate: Instant? = null,
    val lastRenameDate: Instant? = null,
    val largestSeriesName: String? = null,
    val largestSeriesCount: Int = 0,
    val mostRecentSeriesName: String? = null
) {
    val accuracy: Double
        get() {
            // Accuracy is the percentage of successful matches among all recorded matches; with
            // none recorded it returns 0.0 rather than dividing by zero. For example, 9 successes
            // and 1 failure give 90.0.
            val total = totalSuccessfulMatches + totalFailedMatches
            return if (total > 0) {
                (totalSuccessfulMatches.toDouble() / total) * 100
            } else 0.0
        }

    // Assumes about three minutes saved per renamed file
    val estimatedTimeSavedMinutes: Int
        get() = totalFilesRenamed * 3

    /**
     * Dividing by 60.0 keeps the fraction: 25 files give 75 minutes, so 1.25 hours.
     */
    val estimatedTimeSavedHours: Double
        get() = estimatedTimeSavedMinutes / 60.0

    fun toJSON(): JSONObject = JSONObject().apply {
        put("totalFilesRenamed", totalFilesRenamed)
        put("totalMoviesRenamed", totalMoviesRenamed)
        put("totalSeriesEpisodesRenamed", totalSeriesEpisodesRenamed)
        put("totalAnimeEpisodesRenamed", totalAnimeEpisodesRenamed)
        put("totalSuccessfulMatches", totalSuccessfulMatches)
        put("totalFailedMatches", totalFailedMatches)
        put("totalRematches", totalRematches)
        put("totalManualSearches", totalManualSearches)
        // Null dates and names are skipped, so their keys are absent from the JSON.
        firstRenameDate?.let { put("firstRenameDate", SwiftCodable.dateValue(it)) }
        lastRenameDate?.let { put("lastRenameDate", SwiftCodable.dateValue(it)) }
        largestSeriesName?.let { put("largestSeriesName", it) }
        put("largestSeriesCount", largestSeriesCount)
        mostRecentSeriesName?.let { put("mostRecentSeriesName", it) }
    }

    companion object {
        /**
         * Each counter is read with getInt, which throws a JSONException when the key is missing
         * or not numeric, so input must carry every counter; dates and names may be absent and
         * then become null.
         */
        fun fromJSON(json: JSONObject): UserStatistics = UserStatistics(
            totalFilesRenamed = json.getInt("totalFilesRenamed"),
            totalMoviesRenamed = json.getInt("totalMoviesRenamed"),
            totalSeriesEpisodesRenamed = json.getInt("totalSeriesEpisodesRenamed"),
            totalAnimeEpisodesRenamed = json.getInt("totalAnimeEpisodesRenamed"),
            totalSuccessfulMatches = json.getInt("totalSuccessfulMatches"),
            totalFailedMatches = json.getInt("totalFailedMatches"),
            totalRematches = json.getInt("totalRematches"),
            totalManualSearches = json.getInt("totalManualSearches"),
            firstRenameDate = json.optionalDouble("firstRenameDate")?.let { SwiftCodable.date(it) },
            lastRenameDate = json.optionalDouble("lastRenameDate")?.let { SwiftCodable.date(it) },
            largestSeriesName = json.optionalString("largestSeriesName"),
            largestSeriesCount = json.getInt("largestSeriesCount"),
            mostRecentSeriesName = json.optionalString("mostRecentSeriesName")
        )
    }
}
