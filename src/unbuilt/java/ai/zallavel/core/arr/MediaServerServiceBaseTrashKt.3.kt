package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// Reads the named custom format, walks each quality profile, and sets or updates
// the format's score in it. Failures are logged; cancellation is rethrown.
private suspend fun MediaServerServiceBase.scoreCustomFormat(
    serverURL: String, apiKey: String, cfName: String, serviceName: String, scoreFor: (JSONObject) -> Int
) {
    try {
        val cfURL = url(serverURL, "/api/v3/customformat") ?: return
        val cfResp = send(request(cfURL, apiKey))
        if (!cfResp.isSuccess) return
        val customFormats = asObjectList(parseJsonOrNull(cfResp.body)) ?: return
        // Formats are matched by exact name; if none matches, no profile is changed.
        val cf = customFormats.firstOrNull { it.opt("name") as? String == cfName } ?: return
        val cfId = asInt(cf.opt("id")) ?: return

        val profilesURL = url(serverURL, "/api/v3/qualityprofile") ?: return
        val profilesResp = send(request(profilesURL, apiKey))
        if (!profilesResp.isSuccess) return
        val profiles = asObjectList(parseJsonOrNull(profilesResp.body)) ?: return

        for (profile in profiles) {
            val profileId = asInt(profile.opt("id")) ?: continue
            val profileURL = url(serverURL, "/api/v3/qualityprofile/$profileId") ?: continue
            // Each profile is fetched in full because the list entries may lack fields the PUT
            // needs; a failed fetch skips only this profile.
            val profileResp = sendOrNull(request(profileURL, apiKey)) ?: continue
            if (!profileResp.isSuccess) continue
            val fullProfile = parseJsonOrNull(profileResp.body) as? JSONObject ?: continue
            // The score is computed per profile from its full JSON, so different profiles can get
            // different scores.
            val desiredScore = scoreFor(fullProfile)
            val formatItems = (asObjectList(fullProfile.opt("formatItems")) ?: emptyList())
                .toMutableList()
            val existingIndex = formatItems.indexOfFirst { asInt(it.opt("format")) == cfId }
            if (existingIndex >= 0) {
                // An item already at the desired score is skipped, so no PUT is sent and the
                // profile is left untouched.
                if (asInt(formatItems[existingIndex].opt("score")) == desiredScore) continue
                formatItems[existingIndex].put("score", desiredScore)
            } else {
                // A profile with no entry for this format gets a new one carrying its id, name and
                // score.
                formatItems.add(JSONObject().put("format", cfId).put("name", cfName).put("score", desiredScore))
            }
            fullProfile.put("formatItems", JSONArray(formatItems))
            if (send(request(profileURL, apiKey, "PUT", fullProfile)).isSuccess) {
                val profileName = profile.opt("name") as? String ?: "ID $profileId"
                AppLogger.info("Scored '$cfName' at $desiredScore on $serviceName profile '$profileName'")
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning("Could not score '$cfName' on $serviceName profiles: ${e.described()}")
    }
}
