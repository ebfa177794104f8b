package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Creates or updates the custom format called name so its specifications match, then blocks it by
 * name. Returns true only when every step succeeded; any failed request or unparsable list gives
 * false instead of throwing.
 */
public suspend fun MediaServerServiceBase.ensureBlockedReleaseFormat(
    name: String,
    specifications: JSONArray,
    serverURL: String,
    connectionId: String,
    serviceName: String
): Boolean {
    try {
        val apiKey = this.getAPIKey(connectionId)
        val listURL = url(serverURL, "/api/v3/customformat") ?: return false
        val listResponse = send(request(listURL, apiKey))
        if (!listResponse.isSuccess) return false
        val existing = asObjectList(parseJsonOrNull(listResponse.body)) ?: return false
        val payload = JSONObject()
            .put("name", name)
            .put("includeCustomFormatWhenRenaming", false)
            .put("specifications", specifications)
        // Matching is by exact name, and the first match wins if the server holds duplicates.
        val current = existing.firstOrNull { customFormat -> customFormat.opt("name") as? String == name }
        val currentID = current?.let { customFormat -> asInt(customFormat.opt("id")) }
        // An entry without a readable integer id is treated as absent, so a new format is POSTed.
        if (current != null && currentID != null) {
            val currentSpecifications = asObjectList(current.opt("specifications")).orEmpty()
            // The PUT is sent only when the stored specifications differ, so an unchanged format
            // costs a single GET.
            if (!customFormatSpecifications(currentSpecifications, specifications)) {
                payload.put("id", currentID)
                val updateURL = url(serverURL, "/api/v3/customformat/${currentID}") ?: return false
                val response = send(request(updateURL, apiKey, "PUT", payload))
                if (!response.isSuccess) {
                    AppLogger.warning("\u26a0\ufe0f Could not update ${serviceName} custom format '${name}' (HTTP ${response.status}): ${response.body.take(300)}")
                    return false
                }
                AppLogger.info("Updated '${name}' custom format on ${serviceName}")
            }
        } else {
            val createURL = url(serverURL, "/api/v3/customformat") ?: return false
            val response = send(request(createURL, apiKey, "POST", payload))
            if (!response.isSuccess) {
                AppLogger.warning("\u26a0\ufe0f Could not create '${name}' on ${serviceName} (HTTP ${response.status}): ${response.body.take(300)}")
                return false
            }
            AppLogger.info("\u2705 Created '${name}' custom format on ${serviceName}")
        }
        // This runs even when no update was needed, so blocking is reapplied on every call.
        blockCustomFormat(serverURL, apiKey, name, serviceName)
        return true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        AppLogger.warning("\u26a0\ufe0f Could not ensure '${name}' on ${serviceName}: ${error.described()}")
        return false
    }
}
