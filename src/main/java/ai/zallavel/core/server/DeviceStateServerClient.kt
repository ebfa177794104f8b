/*
 * Wraps a ServerTransport with per-user load and save calls for several JSON state documents. Each
 * load sends a GET and each save a PUT to a path built by serverPath from a fixed route and the
 * user id. Any non-success status raises DeviceStateServerException carrying that status. Loads
 * return the response's "data" object, or null when the body or that key is absent. User settings
 * use their own label and a save that wraps the payload with timestamps and returns the server's
 * data.
 */
package ai.zallavel.core.server

import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import org.json.JSONObject

class DeviceStateServerClient(private val transport: ServerTransport) {

    /**
     * The status is checked before the body is read, so a failed request never yields null; null
     * means the request succeeded but had no data object.
     */
    private suspend fun load(path: String, label: String = LABEL): JSONObject? {
        val response = transport.perform(method = "GET", path = path, label = label)
        if (!response.isSuccess) throw DeviceStateServerException(response.status)
        return response.body?.optJSONObject("data")
    }

    /**
     * Sends the object unchanged and discards any response body; only the status is checked.
     */
    private suspend fun save(path: String, body: JSONObject, label: String = LABEL) {
        val response = transport.perform(
            method = "PUT",
            path = path,
            jsonBody = body.toString(),
            label = label,
        )
        if (!response.isSuccess) throw DeviceStateServerException(response.status)
    }

    suspend fun loadUserDeviceState(userId: String): JSONObject? =
        load("v1/device-state".serverPath(userId))

    suspend fun saveUserDeviceState(userId: String, state: JSONObject) {
        save("v1/device-state".serverPath(userId), state)
    }

    suspend fun loadCrossAccountOverrides(userId: String): JSONObject? =
        load("v1/cross-account-overrides".serverPath(userId))

    suspend fun saveCrossAccountOverrides(userId: String, state: JSONObject) {
        save("v1/cross-account-overrides".serverPath(userId), state)
    }

    suspend fun loadHouseholdMetadata(userId: String): JSONObject? =
        load("v1/household-metadata".serverPath(userId))

    suspend fun saveHouseholdMetadata(userId: String, state: JSONObject) {
        save("v1/household-metadata".serverPath(userId), state)
    }

    suspend fun loadDownloadCoordination(userId: String): JSONObject? =
        load("v1/download-coordination".serverPath(userId))

    suspend fun saveDownloadCoordination(userId: String, state: JSONObject) {
        save("v1/download-coordination".serverPath(userId), state)
    }

    suspend fun loadUserSettings(userId: String): JSONObject? =
        load("v1/user-settings".serverPath(userId), SETTINGS_LABEL)

    /**
     * Sends the settings with a last-modified stamp and optional per-key stamps;
     * returns the server's `data` object.
     */
    suspend fun saveUserSettings(
        userId: String,
        settings: JSONObject,
        lastModified: Double = nowEpochSeconds(),
        keyModified: JSONObject? = null,
    ): JSONObject? {
        val body = JSONObject()
            .put("settings", settings)
            .put("last_modified", lastModified)
        // When keyModified is null, the key_modified field is left out of the body entirely rather
        // than sent as JSON null.
        if (keyModified != null) body.put("key_modified", keyModified)
        val response = transport.perform(
            method = "PUT",
            path = "v1/user-settings".serverPath(userId),
            jsonBody = body.toString(),
            label = SETTINGS_LABEL,
        )
        if (!response.isSuccess) throw DeviceStateServerException(response.status)
        return response.body?.optJSONObject("data")
    }

    /**
     * Every request passes one of these labels to the transport; settings calls use
     * SETTINGS_LABEL, and all other routes share LABEL.
     */
    private companion object {
        const val LABEL = "device-state"
        const val SETTINGS_LABEL = "user-settings"
    }
}
