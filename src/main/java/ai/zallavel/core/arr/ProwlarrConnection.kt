package ai.zallavel.core.arr

import java.time.Instant
import org.json.JSONObject

/**
 * A user's Prowlarr server connection. Prowlarr feeds indexers to Radarr and Sonarr and holds no
 * library, so it has no default quality profile or root folder.
 */
data class ProwlarrConnection(
    override val id: String = newConnectionId(),
    val name: String = "",
    override val serverURL: String = "",
    val isConnected: Boolean = false,
    val lastTestDate: Instant? = null,
) : MediaServerConnection {
    override val defaultQualityProfileId: Int? get() = null
    override val defaultRootPath: String? get() = null

    /** The same keys as the Radarr and Sonarr records; a null test date is left out. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("serverURL", serverURL)
        .put("isConnected", isConnected)
        .putIfNotNull("lastTestDate", lastTestDate?.let { SwiftDate.encode(it) })

    companion object {
        /** id, name, serverURL and isConnected are required; getString/getBoolean throw without them. */
        fun fromJson(o: JSONObject): ProwlarrConnection = ProwlarrConnection(
            id = o.getString("id"),
            name = o.getString("name"),
            serverURL = o.getString("serverURL"),
            isConnected = o.getBoolean("isConnected"),
            lastTestDate = SwiftDate.decode(o.opt("lastTestDate")),
        )

        /** Null for a null, malformed or incomplete record, as for the other connections. */
        fun fromJsonString(raw: String?): ProwlarrConnection? = raw?.let {
            runCatching { fromJson(JSONObject(it)) }.getOrNull()
        }
    }
}
