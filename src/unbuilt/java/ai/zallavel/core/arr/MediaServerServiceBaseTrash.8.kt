package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

/// Apply TRaSH quality profile to a \*arr service by name
///
/// Downloads the TRaSH quality profile JSON, finds matching profile on the server (or creates one),
/// and applies the TRaSH quality item configuration and cutoff.
suspend fun MediaServerServiceBase.applyTRaSHQualityProfile(serverURL: String, connectionId: String, servicePath: String, profileFile: String, animePreference: AnimePreference? = null, upgradeAllowed: Boolean = true): Int? {
    val serviceName = if (servicePath == "radarr") "Radarr" else "Sonarr"
    try {
        val apiKey = getAPIKey(connectionId)
        // The path is pinned to one commit of the TRaSH guides repository, so later upstream edits
        // do not change applied profiles.
        val urlString = "https://raw.githubusercontent.com/TRaSH-Guides/Guides/59adea09a5fbb1b7a71979589fd87f2e92f0f399/docs/json/${servicePath}/quality-profiles/${profileFile}.json"
        val url = urlString.toHttpUrl()

        val trashProfile = downloadTRaSHJSON(url)
        if (trashProfile == null) {
            AppLogger.warning("⚠️ Could not download TRaSH quality profile '$profileFile' for $serviceName")
            return null
        }

        val trashProfileName = trashProfile.opt("name") as? String ?: return null

        // Get current quality profiles from server
        val profilesURL = url(serverURL, "/api/v3/qualityprofile") ?: return null

        val profilesResponse = send(request(profilesURL, apiKey))
        if (!profilesResponse.isSuccess()) return null

        val serverProfiles = asObjectList(parseJsonOrThrow(profilesResponse.body)) ?: return null

        // Check if a profile with this name already exists
        val existingProfile = serverProfiles.firstOrNull { (it.opt("name") as? String) == trashProfileName }
        // A name match without a readable integer id falls through to the create path, which then
        // POSTs a second profile with the same name.
        val existingId = existingProfile?.let { asInt(it.opt("id")) }

        if (existingProfile != null && existingId != null) {
            // Update the existing profile in-place
            AppLogger.info("🔄 $serviceName quality profile '$trashProfileName' already exists (ID: $existingId), updating in-place")
            // Only the score settings, items and cutoff are overwritten; the name and every other
            // field the server already holds are kept, so the PUT sends the whole profile back.
            val updatedProfile = existingProfile.copy()
            // When upgrades are disabled by the caller, false wins regardless of the TRaSH value;
            // otherwise the TRaSH value is used, defaulting to true.
            updatedProfile.put("upgradeAllowed", if (upgradeAllowed) trashProfile.valueOr("upgradeAllowed", true) else false)
            updatedProfile.put("minFormatScore", trashProfile.valueOr("minFormatScore", 0))
            updatedProfile.put("cutoffFormatScore", trashProfile.valueOr("cutoffFormatScore", 10000))
            updatedProfile.put("minUpgradeFormatScore", trashProfile.valueOr("minUpgradeFormatScore", 1))
            val trashItems = asObjectList(trashProfile.opt("items"))
            val existingItems = asObjectList(updatedProfile.opt("items"))
            if (trashItems != null && existingItems != null) {
                applyTRaSHQualityItems(trashItems, existingItems)
                updatedProfile.put("items", JSONArray(existingItems))
                (trashProfile.opt("cutoff") as? String)?.let { cutoffName ->
                    findQualityId(cutoffName, existingItems)?.let { updatedProfile.put("cutoff", it) }
                }
            }
            val updateURL = url(serverURL, "/api/v3/qualityprofile/$existingId") ?: return null
            val updateResponse = send(request(updateURL, apiKey, "PUT", updatedProfile))
            if (!updateResponse.isSuccess()) {
                AppLogger.warning("⚠️ Failed to update $serviceName quality profile '$trashProfileName' (HTTP ${updateResponse.status})")
                return null
            }
            AppLogger.info("✅ Updated $serviceName quality profile '$trashProfileName' (ID: $existingId)")
            // Custom format scores are applied only after the profile itself saved, since they
            // need its id.
            updateCustomFormatScores(serverURL, apiKey, existingId, trashProfile, serviceName, animePreference)
            return existingId
        }

        // Use an existing server profile as the base template
        val templateProfile = serverProfiles.firstOrNull()
        if (templateProfile == null) {
            AppLogger.warning("⚠️ No existing quality profiles on $serviceName to use as template")
            return null
        }
        val newProfile = templateProfile.copy()

        // Apply the TRaSH profile name
        newProfile.put("name", trashProfileName)

        // Apply TRaSH upgrade settings
        newProfile.put("upgradeAllowed", if (upgradeAllowed) trashProfile.valueOr("upgradeAllowed", true) else false)
        newProfile.put("minFormatScore", trashProfile.valueOr("minFormatScore", 0))
        newProfile.put("cutoffFormatScore", trashProfile.valueOr("cutoffFormatScore", 10000))
        newProfile.put("minUpgradeFormatScore", trashProfile.valueOr("minUpgradeFormatScore", 1))

        // Remove the ID so the server creates a new one
        newProfile.remove("id")

        // Apply TRaSH quality items
        val trashItems = asObjectList(trashProfile.opt("items"))
        // Items come from the server's template because their quality ids are server-specific;
        // TRaSH items are matched onto them rather than sent as they are.
        val existingItems = asObjectList(newProfile.opt("items"))
        if (trashItems != null && existingItems != null) {
            applyTRaSHQualityItems(trashItems, existingItems)
            newProfile.put("items", JSONArray(existingItems))

            // Apply TRaSH cutoff by matching quality name to existing items
            (trashProfile.opt("cutoff") as? String)?.let { cutoffName ->
                findQualityId(cutoffName, existingItems)?.let { newProfile.put("cutoff", it) }
            }
        }

        val createURL = url(serverURL, "/api/v3/qualityprofile") ?: return null
        val createResponse = send(request(createURL, apiKey, "POST", newProfile))
        if (createResponse.isSuccess()) {
            val createdProfile = parseJsonOrNull(createResponse.body) as? JSONObject
            val newId = createdProfile?.let { asInt(it.opt("id")) }
            // A successful create whose body lacks a parsable id is treated as failure and returns
            // null, and custom format scores are then not applied.
            if (newId != null) {
                AppLogger.info("✅ Created $serviceName quality profile: '$trashProfileName' (ID: $newId)")
                updateCustomFormatScores(serverURL, apiKey, newId, trashProfile, serviceName, animePreference)
                return newId
            }
        } else {
            AppLogger.warning("⚠️ Could not create $serviceName quality profile '$trashProfileName' (HTTP ${createResponse.status}): ${createResponse.body}")
        }
        return null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning("⚠️ Could not apply TRaSH quality profile '$profileFile' for $serviceName: ${e.described()}")
        return null
    }
}
