package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Replaces a language custom format with specifications built from the language named in its title.
private suspend fun MediaServerServiceBase.updateLanguageCustomFormat(
    serverURL: String, apiKey: String, formatId: Int, cfName: String, langId: Int, serviceName: String
) {
    // The language name is the title with the prefix removed; a title without the prefix is used
    // whole.
    val langName = cfName.replace("Orgo: Reject Non-", "")
    try {
        val updatedPayload = JSONObject()
            .put("id", formatId).put("name", cfName)
            .put("includeCustomFormatWhenRenaming", false)
            .put("specifications", languageSpecifications(langName, langId))
        // If no URL can be built, the update is silently skipped.
        val url = url(serverURL, "/api/v3/customformat/$formatId") ?: return
        val request = request(url, apiKey, "PUT", updatedPayload)
        val response = send(request)
        if (response.isSuccess) {
            AppLogger.info("Updated '$cfName' language format on $serviceName")
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch so the coroutine still stops;
        // otherwise the catch-all below would log and swallow it.
        throw e
    } catch (e: Exception) {
        AppLogger.warning("Could not update language format on $serviceName: ${described(e)}")
    }
}

suspend fun MediaServerServiceBase.scoreCustomFormat(
    serverURL: String, apiKey: String, cfName: String, score: Int, serviceName: String
) {
    // The fixed score is passed as a lambda that ignores its input.
    scoreCustomFormat(serverURL, apiKey, cfName, serviceName) { score }
}
