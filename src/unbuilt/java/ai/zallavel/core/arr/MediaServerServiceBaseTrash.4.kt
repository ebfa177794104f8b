package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Ensures that the language custom format exists on a media server, removing stale copies,
// updating its value and scoring it, or creating it when it is missing.
suspend fun MediaServerServiceBase.ensureLanguageCustomFormat(
    serverURL: String,
    connectionId: String,
    preferredLanguage: String
) {
    // The lookup is case-insensitive, so "EN" and "en" resolve to the same id.
    val langId = TrashGuides.languageIdMap[preferredLanguage.lowercase()]
    if (langId == null) {
        AppLogger.debug("Language custom format: unsupported language code '$preferredLanguage', skipping")
        return
    }
    val langName = languageDisplayName(preferredLanguage)
    val cfName = "Orgo: Reject Non-$langName"
    val serviceName = logServiceName

    try {
        val apiKey = getAPIKey(connectionId)

        val listURL = url(serverURL, "/api/v3/customformat") ?: return
        val listResponse = send(request(listURL, apiKey))
        // A failed listing returns silently; creating without it could duplicate an existing
        // format.
        if (!listResponse.isSuccess) return
        val existing = asObjectList(parseJsonOrNull(listResponse.body))

        // Delete stale format if name changed
        existing?.forEach { cf ->
            val name = cf.opt("name") as? String ?: return@forEach
            // Any other format carrying this prefix belongs to a previously chosen language;
            // deleting it keeps only one reject-language format active at a time.
            if (name.startsWith("Orgo: Reject Non-") && name != cfName) {
                val cfId = asInt(cf.opt("id")) ?: return@forEach
                val deleteURL = url(serverURL, "/api/v3/customformat/$cfId") ?: return@forEach
                val deleteResp = send(request(deleteURL, apiKey, "DELETE"))
                if (deleteResp.isSuccess) AppLogger.info("Removed stale language format '$name' from $serviceName")
            }
        }

        val existingCF = existing?.find { (it.opt("name") as? String) == cfName }
        val existingId = existingCF?.let { asInt(it.opt("id")) }

        // An existing format with an unreadable id cannot be updated or scored in place, so it
        // falls through to creation.
        if (existingCF != null && existingId != null) {
            // Verify language ID is current and fix it in place if the value is wrong
            val fields = asObjectList(existingCF.opt("specifications"))?.firstOrNull()
                ?.let { asObjectList(it.opt("fields")) }
            val currentVal = fields?.find { (it.opt("name") as? String) == "value" }?.let { asInt(it.opt("value")) }
            // A null value, from missing specifications or fields, also differs from langId and
            // triggers an update.
            if (currentVal != langId) {
                updateLanguageCustomFormat(serverURL, apiKey, existingId, cfName, langId, serviceName)
            }
            // Scored on every run, not only after a change, so a score edited on the server is
            // reset.
            scoreCustomFormat(serverURL, apiKey, cfName, -10000, serviceName)
            return
        }

        // Create new language format
        val payload = JSONObject().apply {
            put("name", cfName)
            put("includeCustomFormatWhenRenaming", false)
            put("specifications", languageSpecifications(langName, langId))
        }
        val createURL = url(serverURL, "/api/v3/customformat") ?: return
        val createResponse = send(request(createURL, apiKey, "POST", payload))
        // No scoring when creation fails, since there is no format to score.
        if (!createResponse.isSuccess) {
            AppLogger.warning("Could not create '$cfName' on $serviceName (HTTP ${createResponse.status})")
            return
        }
        AppLogger.info("Created '$cfName' custom format on $serviceName")
        scoreCustomFormat(serverURL, apiKey, cfName, -10000, serviceName)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the general handler below.
        throw e
    } catch (e: Exception) {
        AppLogger.warning("Could not ensure language format on $serviceName: ${e.described()}")
    }
}
