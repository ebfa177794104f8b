package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

// Applies TRaSH quality sizes to a media server by downloading the guide, matching its entries
// to the server's quality definitions, and sending the updated definitions back.
suspend fun MediaServerServiceBase.applyTRaSHQualitySizes(
    serverURL: String, connectionId: String, servicePath: String, sizeFile: String,
): Boolean {
    // Any service path other than "radarr" is labelled Sonarr in log messages.
    val serviceName = if (servicePath == "radarr") "Radarr" else "Sonarr"
    try {
        val apiKey = getAPIKey(connectionId)

        // The guide is read at a fixed commit, so the sizes applied stay the same even if the
        // guide repository changes.
        val rawURL = "https://raw.githubusercontent.com/TRaSH-Guides/Guides/59adea09a5fbb1b7a71979589fd87f2e92f0f399/docs/json/" +
                "$servicePath/quality-size/$sizeFile.json"
        val downloadURL = rawURL.toHttpUrl()
        val trashJSON = downloadTRaSHJSON(downloadURL) ?: run {
            AppLogger.warning("⚠️ Could not download TRaSH quality sizes for $serviceName ($sizeFile)")
            return false
        }

        val trashQualities = asObjectList(trashJSON.opt("qualities")) ?: run {
            AppLogger.warning("⚠️ Invalid TRaSH quality size format for $serviceName")
            return false
        }

        val listURL = url(serverURL, "/api/v3/qualitydefinition") ?: return false
        val listRequest = request(listURL, apiKey)
        val listResponse = send(listRequest)
        if (!listResponse.isSuccess) return false
        val serverDefs = asObjectList(parseJsonOrThrow(listResponse.body)) ?: return false

        var updated = 0
        for (trashQuality in trashQualities) {
            // An entry missing its name or any of min, preferred or max is skipped rather than
            // failing the whole update.
            val qualityName = trashQuality.opt("quality") as? String ?: continue
            val minSize = asDouble(trashQuality.opt("min")) ?: continue
            val preferredSize = asDouble(trashQuality.opt("preferred")) ?: continue
            val maxSize = asDouble(trashQuality.opt("max")) ?: continue

            // A guide entry matches a server definition by either its top-level title or its
            // nested quality name; only the first match is updated, and entries with no match are
            // skipped.
            val target = serverDefs.firstOrNull { def ->
                (def.opt("title") as? String) == qualityName || 
                ((def.opt("quality") as? JSONObject)?.opt("name") as? String) == qualityName 
            } ?: continue

            target.put("minSize", minSize)
            target.put("preferredSize", preferredSize)
            target.put("maxSize", maxSize)
            // The count only feeds the success log; the update is sent even when it is zero.
            updated++
        }

        val updateURL = url(serverURL, "/api/v3/qualitydefinition/update") ?: return false
        // The whole server list is sent back, including definitions the guide did not touch, so
        // unmatched qualities keep their current sizes.
        val updateRequest = request(updateURL, apiKey, method = "PUT", body = JSONArray(serverDefs))
        val updateResponse = send(updateRequest)
        if (updateResponse.isSuccess) {
            AppLogger.info(
                "✅ $serviceName quality sizes updated (" +
                        "$updated qualities from TRaSH '$sizeFile' profile)"
            )
        } else {
            AppLogger.warning(
                "⚠️ Could not update $serviceName quality sizes (HTTP ${updateResponse.status}): ${updateResponse.body}"
            )
        }
        return updateResponse.isSuccess
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic Exception catch so coroutine cancellation
        // still propagates instead of being logged and reported as false.
        throw e
    } catch (e: Exception) {
        AppLogger.warning("⚠️ Could not apply TRaSH quality sizes for $serviceName: ${e.described()}")
        return false
    }
}
