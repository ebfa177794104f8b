/*
 * Stores the saved state of a connection and converts it to and from a JSON string. toJson writes
 * each field and leaves out the optional ones that are null. fromJson reads them back and returns
 * null when the text is null, fails to parse, or lacks id or isConnected. supportedSyncInterval
 * moves any requested minute count onto one of the three allowed intervals.
 */
package ai.zallavel.core.media.mdblist

import ai.zallavel.core.media.SwiftCodable
import java.time.Instant
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

data class MDBListConnection(
    val id: String = SwiftCodable.newUuidString(),
    val isConnected: Boolean = false,
    val username: String? = null,
    val syncEnabled: Boolean = false,
    val syncIntervalMinutes: Int = 360,
    val lastSyncDate: Instant? = null,
    val selectedListIds: List<Int> = emptyList(),
    val lastSyncTotalMovies: Int? = null,
    val lastSyncTotalShows: Int? = null
) {
    fun toJson(): String {
        val json = JSONObject()
        json.put("id", id)
        json.put("isConnected", isConnected)
        // Null optional fields are left out rather than written as JSON null, so fromJson reads
        // them as absent and they come back as null.
        username?.let { json.put("username", it) }
        json.put("syncEnabled", syncEnabled)
        json.put("syncIntervalMinutes", syncIntervalMinutes)
        lastSyncDate?.let { json.put("lastSyncDate", SwiftCodable.encodeDate(it)) }
        // The ids are written as a JSON array of numbers, which fromJson reads back element by
        // element with getInt.
        json.put("selectedListIds", JSONArray(selectedListIds))
        lastSyncTotalMovies?.let { json.put("lastSyncTotalMovies", it) }
        lastSyncTotalShows?.let { json.put("lastSyncTotalShows", it) }
        return json.toString()
    }

    companion object {
        val supportedSyncIntervals: List<Int> = listOf(360, 720, 1440)

        /**
         * Returns the allowed interval closest to minutes, or 360 for null. For example, 1000
         * gives 720 because it is 280 away versus 440 from 1440. On a tie minByOrNull keeps the
         * earlier entry, so 540 gives 360.
         */
        fun supportedSyncInterval(minutes: Int?): Int {
            if (minutes == null) return supportedSyncIntervals.first()
            return supportedSyncIntervals.minByOrNull { abs(it - minutes) }
                ?: supportedSyncIntervals.first()
        }

        fun fromJson(raw: String?): MDBListConnection? {
            if (raw == null) return null
            // Malformed text gives null instead of throwing.
            val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            // Only id and isConnected are required. The other fields fall back to the same
            // defaults the constructor uses.
            val id = SwiftCodable.optString(json, "id") ?: return null
            val isConnected = SwiftCodable.optBool(json, "isConnected") ?: return null
            val username = SwiftCodable.optString(json, "username")
            val syncEnabled = SwiftCodable.optBool(json, "syncEnabled") ?: false
            val syncIntervalMinutes = SwiftCodable.optInt(json, "syncIntervalMinutes") ?: 360
            val lastSyncDate = SwiftCodable.decodeDate(json, "lastSyncDate")
            val array = json.optJSONArray("selectedListIds")
            // Only the parse is inside runCatching, so a non-numeric element makes getInt throw
            // out of fromJson.
            val selectedListIds = array?.let { a -> List(a.length()) { a.getInt(it) } }
                ?: emptyList()
            val lastSyncTotalMovies = SwiftCodable.optInt(json, "lastSyncTotalMovies")
            val lastSyncTotalShows = SwiftCodable.optInt(json, "lastSyncTotalShows")
            return MDBListConnection(
                id = id,
                isConnected = isConnected,
                username = username,
                syncEnabled = syncEnabled,
                syncIntervalMinutes = syncIntervalMinutes,
                lastSyncDate = lastSyncDate,
                selectedListIds = selectedListIds,
                lastSyncTotalMovies = lastSyncTotalMovies,
                lastSyncTotalShows = lastSyncTotalShows
            )
        }
    }
}
