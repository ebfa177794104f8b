/*
 * Holds the settings of one Sonarr server connection as an immutable value, exposes them through
 * three connection interfaces, and moves them to and from JSON. toJson writes each property under
 * its own name, and fromJson reads the same keys back, so the two key lists must stay in step.
 * Required keys are read with throwing getters, and optional keys go through the null-aware
 * helpers. fromJsonString wraps parsing so that bad input yields null instead of an exception. The
 * computed getters turn stored nullable settings into effective values.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.rename.CoordinatorSonarrConnection
import ai.zallavel.core.rename.RenameSonarrConnection
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * With no arguments the constructor gives a fresh id from newConnectionId(), an empty name and
 * URL, ONE_WAY sync and isConnected false, with every other setting null. Being a data class,
 * changes are made with copy. isFullyConfigured does not look at defaultLanguageProfileId. For
 * example, a non-empty URL, isConnected true, quality profile 4 and a null root path gives false.
 */
data class SonarrConnection(
    override val id: String = newConnectionId(),
    val name: String = "",
    override val serverURL: String = "",
    /** Whether the connection is currently marked as connected. */
    override val isConnected: Boolean = false,
    override val defaultQualityProfileId: Int? = null,
    val defaultLanguageProfileId: Int? = null,
    override val defaultRootPath: String? = null,
    val syncLibraryToWatchlist: Boolean? = null,
    val syncMode: SyncMode = SyncMode.ONE_WAY,
    val lastTestDate: Instant? = null,
    // Acquisition configuration.
    val qualityTier: String? = null,
    val animePreference: String? = null, // "subbed" | "dubbed"  (absent == "subbed")
    val monitorType: String? = null,
    val searchOnAdd: Boolean? = null,
    override val upgradeExistingFiles: Boolean? = null,
    override val unmonitorAfterPlex: Boolean? = null,
    // Failed-operation monitoring settings.
    val skipFailedMonitoringEnabled: Boolean? = null,
    val acquisitionTimeoutMinutes: Int? = null,
    val downloadTimeoutMinutes: Int? = null,
    val availabilityFallbackEnabled: Boolean? = null,
    val availabilityFallbackTiers: List<Int>? = null,
    // Smart Grab settings.
    val smartGrabEnabled: Boolean? = null,
    val smartGrabDelaySeconds: Int? = null,
    val minimumSeeders: Int? = null,
    /** Whether dub-quality handling was enabled in the app. */
    val dubQualityEnabledByApp: Boolean? = null,
) : MediaServerConnection, RenameSonarrConnection, CoordinatorSonarrConnection {
    /** Effective minimum seeders floor for this connection. */
    val effectiveMinimumSeeders: Int get() = SeederPolicy.minimum(minimumSeeders)

    /** Effective anime preference. Absent/unknown resolves to "subbed". */
    override val effectiveAnimePreference: String get() = resolvedAnimePreference(animePreference)

    /** True when fully configured and test-connected. */
    val isFullyConfigured: Boolean
        get() = serverURL.isNotEmpty() && isConnected &&
            defaultQualityProfileId != null && defaultRootPath != null

    /**
     * id, name, serverURL, isConnected and syncMode.raw are always written. All other properties
     * go through putIfNotNull. lastTestDate is first encoded with SwiftDate.encode, and the tier
     * list is wrapped in a JSONArray, so both must decode with the matching calls in fromJson.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("serverURL", serverURL)
        .put("isConnected", isConnected)
        .putIfNotNull("defaultQualityProfileId", defaultQualityProfileId)
        .putIfNotNull("defaultLanguageProfileId", defaultLanguageProfileId)
        .putIfNotNull("defaultRootPath", defaultRootPath)
        .putIfNotNull("syncLibraryToWatchlist", syncLibraryToWatchlist)
        .put("syncMode", syncMode.raw)
        .putIfNotNull("lastTestDate", lastTestDate?.let { SwiftDate.encode(it) })
        .putIfNotNull("qualityTier", qualityTier)
        .putIfNotNull("animePreference", animePreference)
        .putIfNotNull("monitorType", monitorType)
        .putIfNotNull("searchOnAdd", searchOnAdd)
        .putIfNotNull("upgradeExistingFiles", upgradeExistingFiles)
        .putIfNotNull("unmonitorAfterPlex", unmonitorAfterPlex)
        .putIfNotNull("skipFailedMonitoringEnabled", skipFailedMonitoringEnabled)
        .putIfNotNull("acquisitionTimeoutMinutes", acquisitionTimeoutMinutes)
        .putIfNotNull("downloadTimeoutMinutes", downloadTimeoutMinutes)
        .putIfNotNull("availabilityFallbackEnabled", availabilityFallbackEnabled)
        .putIfNotNull("availabilityFallbackTiers", availabilityFallbackTiers?.let { JSONArray(it) })
        .putIfNotNull("smartGrabEnabled", smartGrabEnabled)
        .putIfNotNull("smartGrabDelaySeconds", smartGrabDelaySeconds)
        .putIfNotNull("minimumSeeders", minimumSeeders)
        .putIfNotNull("dubQualityEnabledByApp", dubQualityEnabledByApp)

    /**
     * resolvedAnimePreference compares case-insensitively. "Dubbed" or "DUBBED" resolve to
     * "dubbed", while null, "", "sub" or any other text resolve to "subbed".
     */
    companion object {
        /** Resolve the stored animePreference string to the supported value, defaulting subbed. */
        fun resolvedAnimePreference(stored: String?): String =
            if (stored?.lowercase() == "dubbed") "dubbed" else "subbed"

        // getString and getBoolean throw JSONException when id, name, serverURL or isConnected is
        // missing, so these four keys are mandatory. The remaining keys are read with the OrNull
        // helpers. If SyncMode.of gives null for an absent or unknown syncMode, the value falls
        // back to ONE_WAY, matching the constructor default. isConnected is restored exactly as
        // stored and is not re-tested.
        fun fromJson(o: JSONObject): SonarrConnection = SonarrConnection(
            id = o.getString("id"),
            name = o.getString("name"),
            serverURL = o.getString("serverURL"),
            isConnected = o.getBoolean("isConnected"),
            defaultQualityProfileId = o.optIntOrNull("defaultQualityProfileId"),
            defaultLanguageProfileId = o.optIntOrNull("defaultLanguageProfileId"),
            defaultRootPath = o.optStringOrNull("defaultRootPath"),
            syncLibraryToWatchlist = o.optBoolOrNull("syncLibraryToWatchlist"),
            syncMode = SyncMode.of(o.optStringOrNull("syncMode")) ?: SyncMode.ONE_WAY,
            lastTestDate = SwiftDate.decode(o.opt("lastTestDate")),
            qualityTier = o.optStringOrNull("qualityTier"),
            animePreference = o.optStringOrNull("animePreference"),
            monitorType = o.optStringOrNull("monitorType"),
            searchOnAdd = o.optBoolOrNull("searchOnAdd"),
            upgradeExistingFiles = o.optBoolOrNull("upgradeExistingFiles"),
            unmonitorAfterPlex = o.optBoolOrNull("unmonitorAfterPlex"),
            skipFailedMonitoringEnabled = o.optBoolOrNull("skipFailedMonitoringEnabled"),
            acquisitionTimeoutMinutes = o.optIntOrNull("acquisitionTimeoutMinutes"),
            downloadTimeoutMinutes = o.optIntOrNull("downloadTimeoutMinutes"),
            availabilityFallbackEnabled = o.optBoolOrNull("availabilityFallbackEnabled"),
            availabilityFallbackTiers = o.optIntListOrNull("availabilityFallbackTiers"),
            smartGrabEnabled = o.optBoolOrNull("smartGrabEnabled"),
            smartGrabDelaySeconds = o.optIntOrNull("smartGrabDelaySeconds"),
            minimumSeeders = o.optIntOrNull("minimumSeeders"),
            dubQualityEnabledByApp = o.optBoolOrNull("dubQualityEnabledByApp"),
        )

        // A null raw string returns null without parsing. Malformed JSON, or a missing required
        // key, is caught by runCatching and also returns null, so callers cannot tell these cases
        // apart from absent data.
        fun fromJsonString(raw: String?): SonarrConnection? =
            raw?.let { runCatching { fromJson(JSONObject(it)) }.getOrNull() }
    }
}
