package ai.zallavel.core.media.plex

import org.json.JSONArray
import org.json.JSONObject

/**
 * What the sync sweep needs about one linked server: its machine id, name and library section
 * ids, plus the server's access token and base URL when known. Round-trips through JSON.
 */
data class PlexServerSyncInfo(
    val machineId: String,
    val serverName: String,
    val librarySectionIds: List<Int>,
    val serverAccessToken: String? = null,
    val serverBaseURL: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("machineId", machineId)
        put("serverName", serverName)
        put("librarySectionIds", JSONArray(librarySectionIds))
        // Null token and base URL are left out of the JSON, and fromJson reads an absent key back
        // as null.
        serverAccessToken?.let { put("serverAccessToken", it) }
        serverBaseURL?.let { put("serverBaseURL", it) }
    }

    companion object {
        fun fromJson(json: JSONObject): PlexServerSyncInfo? {
            // A missing or non-string machine id or name makes the record unreadable, and null is
            // returned.
            val machineId = json.opt("machineId") as? String ?: return null
            val serverName = json.opt("serverName") as? String ?: return null
            val arr = json.optJSONArray("librarySectionIds") ?: return null
            // Any entry that isn't an int rejects the whole record instead of skipping that id; an
            // empty array gives an empty list.
            val ids = (0 until arr.length()).map { intOf(arr.opt(it)) ?: return null }
            return PlexServerSyncInfo(
                machineId = machineId,
                serverName = serverName,
                librarySectionIds = ids,
                serverAccessToken = json.opt("serverAccessToken") as? String,
                serverBaseURL = json.opt("serverBaseURL") as? String,
            )
        }
    }
}
