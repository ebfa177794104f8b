package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Updates a tracked TRaSH custom format in place with a PUT, keeping its API id.
 * Returns null when the renaming flag is unchanged and the on-server spec list already
 * matches every wanted specification, false on failure, true when updated.
 */
internal suspend fun MediaServerServiceBase.updateTRaSHCustomFormat(
    serverURL: String,
    apiKey: String,
    existing: JSONObject,
    existingId: Int,
    apiPayload: JSONObject
): Boolean? {
    // A payload without a specifications array is compared as an empty list rather than failing.
    val wanted = apiPayload.opt("specifications") as? JSONArray ?: JSONArray()
    val currentRenaming = existing.optBoolean("includeCustomFormatWhenRenaming", false)
    val desiredRenaming = apiPayload.optBoolean("includeCustomFormatWhenRenaming", false)
    val sameRenaming = currentRenaming == desiredRenaming
    if (sameRenaming) {
        val current = asObjectList(existing.opt("specifications")).orEmpty()
        // Skips the PUT only when both the renaming flag and the spec list already match; a flag
        // change alone still forces an update.
        if (customFormatSpecifications(current, wanted)) return null
    }

    // The PUT body must carry the same id as the URL path, so the existing format is updated
    // instead of a new one being created.
    apiPayload.put("id", existingId)
    // An unbuildable URL reports failure (false), not "unchanged" (null).
    val url = url(serverURL, "/api/v3/customformat/$existingId") ?: return false
    val request = request(url, apiKey, "PUT", apiPayload)
    val response = send(request)
    // A failed response is only logged at debug level; the caller learns of it solely through the
    // false result.
    if (!response.isSuccess) {
        AppLogger.debug("Custom format $existingId update answered HTTP ${response.status}: ${response.body}")
    }
    return response.isSuccess
}

/**
 * "Orgo: Block Hash Releases" — matches release titles consisting of a single long hex string
 * or a long unbroken alphanumeric token.
 */
private fun blockHashSpecifications() = JSONArray()
    .put(JSONObject().put("name", "Hex Hash Title")
        .put("implementation", "ReleaseTitleSpecification")
        .put("negate", false).put("required", false)
        .put("fields", JSONArray().put(JSONObject().put("name", "value")
            .put("value", "(?i)^[a-f0-9]{32,}$"))))
    .put(JSONObject().put("name", "Long No-Separator Title")
        .put("implementation", "ReleaseTitleSpecification")
        .put("negate", false).put("required", false)
        .put("fields", JSONArray().put(JSONObject().put("name", "value")
            .put("value", "^[A-Za-z0-9]{20,}$"))))

/**
 * All three block formats go through ensureBlockedReleaseFormat, differing only in name and
 * specifications, and log under logServiceName.
 */
internal suspend fun MediaServerServiceBase.ensureBlockHashReleasesFormat(
    serverURL: String,
    connectionId: String
) = ensureBlockedReleaseFormat("Orgo: Block Hash Releases",
    blockHashSpecifications(), serverURL, connectionId, logServiceName)

internal suspend fun MediaServerServiceBase.ensureBlockAudioDescriptionFormat(
    serverURL: String,
    connectionId: String
) = ensureBlockedReleaseFormat("Orgo: Block Audio Description",
    AudioDescriptionRelease.specifications, serverURL, connectionId, logServiceName)

internal suspend fun MediaServerServiceBase.ensureBlockExecutableFormat(
    serverURL: String,
    connectionId: String
) = ensureBlockedReleaseFormat("Orgo: Block Executable Releases",
    ExecutableRelease.specifications, serverURL, connectionId, logServiceName)

/** Name used in log lines: the expected app name, or "arr" when none is set. */
internal val MediaServerServiceBase.logServiceName: String
    get() = expectedAppName.ifEmpty { "arr" }
