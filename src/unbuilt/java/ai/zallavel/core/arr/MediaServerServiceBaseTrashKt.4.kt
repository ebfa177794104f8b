package ai.zallavel.core.arr

import ai.zallavel.core.arr.ManagedProfileRepairs.DubQualityAction
import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// Repairs a managed quality profile on an Arr server: fetches the custom formats and the profile,
// corrects retired score penalties, upgrade settings and dub quality rules, then saves the profile
// if anything changed.
suspend fun MediaServerServiceBase.repairManagedQualityProfile(
    serverURL: String,
    connectionId: String,
    profileId: Int,
    serviceName: String,
    dubPreference: String?,
    dubQualityEnabledByApp: Boolean,
    upgradesRequested: Boolean,
): DubQualityAction {
    try {
        val apiKey = getAPIKey(connectionId)
        val formats =
            asObjectList(fetchRepairJson(this, serverURL, apiKey, "customformat"))
                ?: return DubQualityAction.NONE
        val profile =
            fetchRepairJson(
                this,
                serverURL,
                apiKey,
                "qualityprofile/$profileId",
            ) as? JSONObject ?: return DubQualityAction.NONE

        val changes = mutableListOf<String>()

        // Custom formats without an integer id or a string name are dropped. With a duplicate id,
        // the later entry wins in the map.
        val names =
            formats
                .mapNotNull {
                    val id = asInt(it.opt("id"))
                    val name = it.opt("name") as? String
                    if (id != null && name != null) {
                        id to name
                    } else {
                        null
                    }
                }.toMap()
        val corrected =
            asObjectList(profile.opt("formatItems"))
                ?.let {
                    ManagedProfileRepairs.correctingRetiredPenalties(it, names)
                }
        // A null result means the penalties needed no correction or formatItems was missing, so
        // the profile keeps its list.
        if (corrected != null) {
            profile.put("formatItems", JSONArray(corrected))
            changes += "corrected retired score penalties (" +
                ManagedProfileRepairs.retiredPenalties.keys.sorted().joinToString(", ") + ")"
        }

        val upgradeAllowed = ManagedProfileRepairs.upgradeAllowedCorrection(
            upgradesRequested,
            (profile.opt("upgradeAllowed") as? Boolean) ?: false,
        )
        if (upgradeAllowed != null) {
            profile.put("upgradeAllowed", upgradeAllowed)
            changes += "allowed upgrades to existing files"
        }

        val quality = "HDTV-1080p"
        var dubAction = DubQualityAction.NONE
        val items = asObjectList(profile.opt("items"))
        val allowed = items?.let { ManagedProfileRepairs.isAllowed(quality, it) }
        // The dub rule runs only when a preference is set and the profile's items could be read
        // and checked for HDTV-1080p. A missing piece leaves the items untouched and dubAction
        // NONE.
        if (dubPreference != null && items != null && allowed != null) {
            dubAction =
                ManagedProfileRepairs.dubQualityAction(
                    dubPreference,
                    allowed,
                    dubQualityEnabledByApp,
                )
            if (dubAction != DubQualityAction.NONE) {
                // A null result from settingAllowed means the items were not replaced, so no
                // change is recorded for the quality even though dubAction is not NONE.
                ManagedProfileRepairs.settingAllowed(
                    quality,
                    dubAction == DubQualityAction.ALLOW,
                    items,
                )?.let {
                    profile.put("items", JSONArray(it))
                    changes += if (dubAction == DubQualityAction.ALLOW) {
                        "allowed $quality for dubbed anime"
                    } else {
                        "removed $quality, allowed only for dubbed anime"
                    }
                }
            }
        }

        // Nothing is sent when no repair produced a change, so an already correct profile costs
        // only the two reads.
        if (changes.isEmpty()) return DubQualityAction.NONE

        val url =
            url(serverURL, "/api/v3/qualityprofile/$profileId")
                ?: return DubQualityAction.NONE
        if (!send(request(url, apiKey, "PUT", profile)).isSuccess) {
            AppLogger.warning("$serviceName managed profile repair not saved (profile $profileId)")
            return DubQualityAction.NONE
        }
        AppLogger.info(
            "$serviceName managed profile $profileId: " + changes.joinToString("; "),
        )
        // Returns the dub action only after the PUT succeeded. Every early exit (fetch failure, no
        // change, bad URL, rejected save or exception) reports NONE, so callers never act on an
        // unsaved change.
        return dubAction
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        AppLogger.warning("$serviceName managed profile repair failed: ${error.described()}")
        return DubQualityAction.NONE
    }
}
