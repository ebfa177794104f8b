/*
 * Holds one Radarr server connection's settings as an immutable data class and converts it to and
 * from org.json objects. toJson and fromJson use the same keys, so a round trip keeps every field,
 * including smartGrabEnabled, which is stored under the multiLanguageFallbackEnabled key.
 * fromJsonString wraps fromJson for stored text and returns null instead of throwing. The class
 * also satisfies the MediaServerConnection, rename and coordinator interfaces through its
 * overridden properties.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.rename.CoordinatorRadarrConnection
import ai.zallavel.core.rename.RenameRadarrConnection
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** A user's Radarr server connection. */
data class RadarrConnection(
    override val id: String = newConnectionId(),
    val name: String = "",
    override val serverURL: String = "",
    override val isConnected: Boolean = false,
    override val defaultQualityProfileId: Int? = null,
    override val defaultRootPath: String? = null,
    val defaultMinimumAvailability: String? = null,
    val syncLibraryToWatchlist: Boolean? = null,
    val syncMode: SyncMode = SyncMode.ONE_WAY,
    val lastTestDate: Instant? = null,
    val qualityTier: String? = null,
    val searchOnAdd: Boolean? = null,
    override val upgradeExistingFiles: Boolean? = null,
    override val unmonitorAfterPlex: Boolean? = null,
    val skipFailedMonitoringEnabled: Boolean? = null,
    val acquisitionTimeoutMinutes: Int? = null,
    val downloadTimeoutMinutes: Int? = null,
    /** JSON field name `multiLanguageFallbackEnabled` → Smart-Grab. */
    val smartGrabEnabled: Boolean? = null,
    val availabilityFallbackEnabled: Boolean? = null,
    val availabilityFallbackTiers: List<Int>? = null,
    /** Minimum torrent seeders; null falls back to the SeederPolicy default. */
    val minimumSeeders: Int? = null,
) : MediaServerConnection, RenameRadarrConnection, CoordinatorRadarrConnection {

    /**
     * Passes the stored, possibly null value to SeederPolicy.minimum, so callers always get a
     * non-null Int instead of handling null themselves.
     */
    val effectiveMinimumSeeders: Int get() = SeederPolicy.minimum(minimumSeeders)

    /**
     * All four conditions must hold. For example, a connection with isConnected true and a quality
     * profile, but a null defaultRootPath, is not fully configured. The root path and profile are
     * checked only for null, not for content.
     */
    val isFullyConfigured: Boolean
        get() = serverURL.isNotEmpty() && isConnected &&
            defaultQualityProfileId != null && defaultRootPath != null

    /**
     * id, name, serverURL, isConnected and syncMode (as its raw string) are always written. Every
     * nullable field goes through putIfNotNull. lastTestDate is written in SwiftDate's encoding,
     * and the tier list is wrapped in a JSONArray so it serializes as an array.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("serverURL", serverURL)
        .put("isConnected", isConnected)
        .putIfNotNull("defaultQualityProfileId", defaultQualityProfileId)
        .putIfNotNull("defaultRootPath", defaultRootPath)
        .putIfNotNull("defaultMinimumAvailability", defaultMinimumAvailability)
        .putIfNotNull("syncLibraryToWatchlist", syncLibraryToWatchlist)
        .put("syncMode", syncMode.raw)
        .putIfNotNull("lastTestDate", lastTestDate?.let { SwiftDate.encode(it) })
        .putIfNotNull("qualityTier", qualityTier)
        .putIfNotNull("searchOnAdd", searchOnAdd)
        .putIfNotNull("upgradeExistingFiles", upgradeExistingFiles)
        .putIfNotNull("unmonitorAfterPlex", unmonitorAfterPlex)
        .putIfNotNull("skipFailedMonitoringEnabled", skipFailedMonitoringEnabled)
        .putIfNotNull("acquisitionTimeoutMinutes", acquisitionTimeoutMinutes)
        .putIfNotNull("downloadTimeoutMinutes", downloadTimeoutMinutes)
        .putIfNotNull("multiLanguageFallbackEnabled", smartGrabEnabled)
        .putIfNotNull("availabilityFallbackEnabled", availabilityFallbackEnabled)
        .putIfNotNull("availabilityFallbackTiers", availabilityFallbackTiers?.let { JSONArray(it) })
        .putIfNotNull("minimumSeeders", minimumSeeders)

    companion object {
        // getString and getBoolean throw JSONException when id, name, serverURL or isConnected is
        // missing, so those four keys are required. Every other key is read with an opt helper.
        // When SyncMode.of yields null for a missing or unknown value, syncMode falls back to
        // ONE_WAY.
        fun fromJson(o: JSONObject): RadarrConnection = RadarrConnection(
            id = o.getString("id"),
            name = o.getString("name"),
            serverURL = o.getString("serverURL"),
            isConnected = o.getBoolean("isConnected"),
            defaultQualityProfileId = o.optIntOrNull("defaultQualityProfileId"),
            defaultRootPath = o.optStringOrNull("defaultRootPath"),
            defaultMinimumAvailability = o.optStringOrNull("defaultMinimumAvailability"),
            syncLibraryToWatchlist = o.optBoolOrNull("syncLibraryToWatchlist"),
            syncMode = SyncMode.of(o.optStringOrNull("syncMode")) ?: SyncMode.ONE_WAY,
            lastTestDate = SwiftDate.decode(o.opt("lastTestDate")),
            qualityTier = o.optStringOrNull("qualityTier"),
            searchOnAdd = o.optBoolOrNull("searchOnAdd"),
            upgradeExistingFiles = o.optBoolOrNull("upgradeExistingFiles"),
            unmonitorAfterPlex = o.optBoolOrNull("unmonitorAfterPlex"),
            skipFailedMonitoringEnabled = o.optBoolOrNull("skipFailedMonitoringEnabled"),
            acquisitionTimeoutMinutes = o.optIntOrNull("acquisitionTimeoutMinutes"),
            downloadTimeoutMinutes = o.optIntOrNull("downloadTimeoutMinutes"),
            smartGrabEnabled = o.optBoolOrNull("multiLanguageFallbackEnabled"),
            availabilityFallbackEnabled = o.optBoolOrNull("availabilityFallbackEnabled"),
            availabilityFallbackTiers = o.optIntListOrNull("availabilityFallbackTiers"),
            minimumSeeders = o.optIntOrNull("minimumSeeders"),
        )

        // Returns null for null input.
        fun fromJsonString(raw: String?): RadarrConnection? = raw?.let {
            // Malformed JSON text, or a missing required key in fromJson, throws inside
            // runCatching and becomes null here, so callers cannot tell "absent" from
            // "unreadable".
            runCatching { fromJson(JSONObject(it)) }.getOrNull()
        }
    }
}
