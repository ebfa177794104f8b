/*
 * Keeps *arr servers in line with TRaSH Guides data and with app-owned custom formats, talking to
 * their `/api/v3` endpoints through the `url`, `request` and `send` helpers on
 * `MediaServerServiceBase`. Each public entry point follows the same path: GET the current server
 * state, compare it with a wanted JSON shape or rebuild it, then POST or PUT only what must
 * change. Formats must exist on the server before they can be scored, because scoring looks them
 * up by name and then writes their ids into every quality profile's `formatItems`.
 * `ensureTRaSHCustomFormats` fills the shared `trashScoresCache`, and `updateCustomFormatScores`
 * reads it and adds anime overrides to it. Most entry points log failures and return false, null
 * or `DubQualityAction.NONE`, but they rethrow coroutine cancellation.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.arr.ManagedProfileRepairs.DubQualityAction
import ai.zallavel.core.logging.AppLogger
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Caps how many TRaSH custom format files `ensureTRaSHCustomFormats` downloads at once. The
 * `Semaphore` built from this value is handed to each download, so the other downloads wait for a
 * free permit.
 */
private const val TRASH_DOWNLOAD_CONCURRENCY = 8

/**
 * Extra distance placed below the lowest score a profile could reach. Example: with minFormatScore
 * 0 and positive scores 100 and 50, the block score is 0 − 150 − 10000 = −10150.
 */
const val BLOCK_FORMAT_MARGIN = 10_000

/**
 * Lenient JSON parse: a malformed body yields null instead of throwing.
 */
private fun parseJsonOrNull(body: String): Any? =
    runCatching { JSONTokener(body).nextValue() }.getOrNull()

/**
 * Strict counterpart of `parseJsonOrNull`. A malformed body throws org.json's `JSONException`, and
 * the caller's `catch (e: Exception)` turns it into a logged failure.
 */
private fun parseJsonOrThrow(body: String): Any = JSONTokener(body).nextValue()

/** The array's elements as objects, or null if [value] is no array or holds a non-object. */
private fun asObjectList(value: Any?): List<JSONObject>? {
    // A value that is not a `JSONArray`, such as a JSON object or `JSONObject.NULL`, gives null
    // and not an empty list.
    val array = value as? JSONArray ?: return null
    // `map` is inline, so `return null` inside the lambda returns from `asObjectList` itself. A
    // single non-object element makes the whole result null; it is not just skipped.
    return (0 until array.length()).map { array.opt(it) as? JSONObject ?: return null }
}

/** The array's elements as strings, or null if [value] is no array or holds a non-string. */
private fun asStringList(value: Any?): List<String>? {
    val array = value as? JSONArray ?: return null
    // Same non-local return as `asObjectList`: one non-string element, for example a number in a
    // group's member list, nulls the entire list.
    return (0 until array.length()).map { array.opt(it) as? String ?: return null }
}

/** Integer-valued JSON number; fractional values and out-of-range longs yield null. */
internal fun asInt(value: Any?): Int? = when (value) {
    is Int -> value
    is Long -> value.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
    is Number -> {
        // Covers `Double`, `BigDecimal` and other `Number` types that org.json may yield for
        // numeric text.
        val d = value.toDouble()
        // Only whole values pass. 3.0 gives 3 and 2.5 gives null; NaN also gives null, because NaN
        // never equals its own floor.
        if (d == kotlin.math.floor(d) && !d.isInfinite()) d.toInt() else null
    }
    else -> null
}

/**
 * Accepts integers and fractions alike, so a quality size given as 5 or 5.5 is read as a Double.
 * Anything that is not a number gives null.
 */
private fun asDouble(value: Any?): Double? = (value as? Number)?.toDouble()

/** The value at [key], or [fallback] when the key is absent. */
private fun JSONObject.valueOr(key: String, fallback: Any): Any = if (has(key)) get(key) else fallback

/** Deep copy via a JSON round trip. */
internal fun JSONObject.copy(): JSONObject = JSONObject(toString())

/**
 * Prefers the exception message. When that is null it falls back to `toString()`, which at least
 * names the exception class.
 */
private fun Throwable.described(): String = message ?: toString()

/**
 * Checks the raw status code directly; `ensureTRaSHCustomFormats` uses it after it has handled 404
 * separately.
 */
private fun isOk(status: Int): Boolean = status in 200..299

/** A GET with a `Timeout` tag and an optional Accept header. */
private fun publicRequest(url: HttpUrl, timeoutSeconds: Long, accept: String? = null): Request =
    Request.Builder().url(url).get().apply {
        // The Accept header is set only when asked for. The timeout travels as a typed tag keyed
        // by the `Timeout` class, not as a header.
        accept?.let { header("Accept", it) }
    }.tag(MediaServerServiceBase.Timeout::class.java, MediaServerServiceBase.Timeout(timeoutSeconds)).build()

/** Run [body]; return its value, or [onError]'s result for any other exception. Cancellation is rethrown. */
private inline fun <T> guarded(onError: (Exception) -> T, body: () -> T): T =
    try {
        body()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(e)
    }

/** `send` a request, yielding null on an I/O failure. */
private suspend fun MediaServerServiceBase.sendOrNull(request: Request): ArrResponse? =
    try {
        // Only `IOException` becomes null. HTTP error statuses still come back as a response, and
        // any other exception propagates.
        send(request)
    } catch (e: IOException) {
        null
    }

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
    // A missing or non-array `specifications` counts as an empty wanted list, so the comparison
    // below still runs.
    val wanted = apiPayload.opt("specifications") as? JSONArray ?: JSONArray()
    val currentRenaming = existing.optBoolean("includeCustomFormatWhenRenaming", false)
    val desiredRenaming = apiPayload.optBoolean("includeCustomFormatWhenRenaming", false)
    // The spec comparison only decides the outcome when the renaming flag already matches. A flag
    // change always leads to a PUT.
    val sameRenaming = currentRenaming == desiredRenaming
    if (sameRenaming) {
        val current = asObjectList(existing.opt("specifications")).orEmpty()
        // null tells `ensureTRaSHCustomFormats` to count the format as unchanged, and no request
        // is sent. The comparison ignores spec order and spec names.
        if (customFormatSpecifications(current, wanted)) return null
    }

    // This changes the caller's `apiPayload` object. The PUT body must carry the same id as the
    // URL path.
    apiPayload.put("id", existingId)
    val url = url(serverURL, "/api/v3/customformat/$existingId") ?: return false
    val request = request(url, apiKey, "PUT", apiPayload)
    // An `IOException` here is not caught locally. It reaches `ensureTRaSHCustomFormats`'s handler
    // and ends the whole sync as false.
    val response = send(request)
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
 * This one and the two wrappers below it each pass a fixed format name and spec list to
 * `ensureBlockedReleaseFormat`, using the instance's log name. They return its Boolean unchanged.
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

/**
 * Order-insensitive equality. Each spec becomes one canonical string, and both sorted lists are
 * compared. If `wanted` holds any non-object element, it is treated as empty. Example: the same
 * two specs stored in reverse order on the server still compare equal, so no PUT is sent.
 */
private fun customFormatSpecifications(current: List<JSONObject>, wanted: JSONArray): Boolean {
    val wantedList = asObjectList(wanted) ?: emptyList()
    val currentCanonical = customFormatSpecificationsCanonical(current)
    val wantedCanonical = customFormatSpecificationsCanonical(wantedList)
    return currentCanonical == wantedCanonical
}
// ── Block custom format (Fallback: absolute low score) ────────────────────────
//
// Scores the custom format so low in each profile that a release carrying
// it can never reach the profile's minimum format score.
private suspend fun MediaServerServiceBase.blockCustomFormat(serverURL: String, apiKey: String, cfName: String, serviceName: String) {
    // The lambda runs once per fetched full profile, so each profile gets its own block score,
    // worked out from its current `formatItems`.
    scoreCustomFormat(serverURL, apiKey, cfName, serviceName) { profile ->
        val minScore = asInt(profile.opt("minFormatScore")) ?: 0
        val items = asObjectList(profile.opt("formatItems")) ?: listOf()
        val positive = items.mapNotNull { asInt(it.opt("score")) }.filter { it > 0 }.sum()
        // Even a release that matches every positively scored format would total minScore − 10000,
        // which is below the profile's minimum.
        minScore - positive - BLOCK_FORMAT_MARGIN
    }
}
/**
 * Same formula as the lambda in `blockCustomFormat`. Only positive scores are summed, because
 * negative ones can only lower a release's total. Example: minFormatScore 50 and scores [30, −20,
 * 10] give 50 − 40 − 10000 = −9990. A missing minFormatScore counts as 0.
 */
fun blockScore(profile: JSONObject): Int {
    val minScore = asInt(profile.opt("minFormatScore")) ?: 0
    val items = asObjectList(profile.opt("formatItems")) ?: emptyList()
    val positive = items.sumOf { formatItem ->
        val s = asInt(formatItem.opt("score")) ?: 0
        if (s > 0) s else 0
    }
    return minScore - positive - BLOCK_FORMAT_MARGIN
}
// ── Language helpers ──────────────────────────────────────────────────────────
private fun languageDisplayName(code: String): String {
    // The display name is taken in the default locale, so the resulting format name depends on the
    // device language.
    val locale = Locale.forLanguageTag(code)
    val name = locale.getDisplayLanguage(Locale.getDefault())
    // For a tag Java cannot name, the display name is empty or equals the language code, and the
    // code is shown uppercased. Otherwise each space-separated word is capitalised; for example
    // "français" from a French default locale becomes "Français".
    return if (name.isEmpty() || name.equals(locale.language, ignoreCase = true)) code.uppercase()
        else name.split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
}
// Single required, negated LanguageSpecification that rejects releases in the given language.
private fun languageSpecifications(langName: String, langId: Int): JSONArray =
    JSONArray()
        .put(JSONObject()
            .put("name", "Not $langName")
            .put("implementation", "LanguageSpecification")
            .put("negate", true)
            .put("required", true)
            .put("fields", JSONArray().put(JSONObject().put("name", "value").put("value", langId))))

// Ensures that the language custom format exists on a media server, removing stale copies,
// updating its value and scoring it, or creating it when it is missing.
suspend fun MediaServerServiceBase.ensureLanguageCustomFormat(
    serverURL: String,
    connectionId: String,
    preferredLanguage: String
) {
    // The code is matched in lower case, so "EN" and "en" resolve to the same id. Codes not in
    // `TrashGuides.languageIdMap` are skipped with only a debug log.
    val langId = TrashGuides.languageIdMap[preferredLanguage.lowercase()]
    if (langId == null) {
        AppLogger.debug("Language custom format: unsupported language code '$preferredLanguage', skipping")
        return
    }
    val langName = languageDisplayName(preferredLanguage)
    // This exact name is used to find this app's own format. The shared prefix is also how stale
    // copies are spotted below.
    val cfName = "Orgo: Reject Non-$langName"
    val serviceName = logServiceName

    try {
        // A failure to read the API key is caught by the handler at the end and logged as a
        // warning.
        val apiKey = getAPIKey(connectionId)

        val listURL = url(serverURL, "/api/v3/customformat") ?: return
        val listResponse = send(request(listURL, apiKey))
        // A non-2xx list response ends the call quietly, with no log and no changes.
        if (!listResponse.isSuccess) return
        // If the body is not a list of objects, `existing` is null. Then nothing is deleted and
        // the create path below runs.
        val existing = asObjectList(parseJsonOrNull(listResponse.body))

        // Delete stale format if name changed
        existing?.forEach { cf ->
            val name = cf.opt("name") as? String ?: return@forEach
            // Removes every other format carrying the prefix. This includes one made for an
            // earlier language, or for the same language under another display locale, so only one
            // reject format remains.
            if (name.startsWith("Orgo: Reject Non-") && name != cfName) {
                val cfId = asInt(cf.opt("id")) ?: return@forEach
                val deleteURL = url(serverURL, "/api/v3/customformat/$cfId") ?: return@forEach
                val deleteResp = send(request(deleteURL, apiKey, "DELETE"))
                // A failed delete is neither logged nor retried, and the loop moves on to the next
                // format.
                if (deleteResp.isSuccess) AppLogger.info("Removed stale language format '$name' from $serviceName")
            }
        }

        val existingCF = existing?.find { (it.opt("name") as? String) == cfName }
        val existingId = existingCF?.let { asInt(it.opt("id")) }

        // Both a name match and an integer id are needed. A named match without a usable id falls
        // through to creation.
        if (existingCF != null && existingId != null) {
            // Verify language ID is current and fix it in place if the value is wrong
            val fields = asObjectList(existingCF.opt("specifications"))?.firstOrNull()
                ?.let { asObjectList(it.opt("fields")) }
            // Only the first specification's field named "value" is checked. A missing field reads
            // as null, which never equals `langId`, so it triggers a rewrite.
            val currentVal = fields?.find { (it.opt("name") as? String) == "value" }?.let { asInt(it.opt("value")) }
            if (currentVal != langId) {
                // Update failures are logged inside the helper. Scoring below goes ahead either
                // way.
                updateLanguageCustomFormat(serverURL, apiKey, existingId, cfName, langId, serviceName)
            }
            // Language formats get a fixed −10000 in every profile, not the per-profile
            // `blockScore` used for blocked-release formats.
            scoreCustomFormat(serverURL, apiKey, cfName, -10000, serviceName)
            return
        }

        // Create new language format
        val payload = JSONObject().apply {
            put("name", cfName)
            put("includeCustomFormatWhenRenaming", false)
            put("specifications", languageSpecifications(langName, langId))
        }
        // Creation uses the same list endpoint as the GET above, this time with POST.
        val createURL = url(serverURL, "/api/v3/customformat") ?: return
        val createResponse = send(request(createURL, apiKey, "POST", payload))
        if (!createResponse.isSuccess) {
            AppLogger.warning("Could not create '$cfName' on $serviceName (HTTP ${createResponse.status})")
            return
        }
        AppLogger.info("Created '$cfName' custom format on $serviceName")
        // Scoring must follow creation, because `scoreCustomFormat` finds the format by name to
        // learn its new id.
        scoreCustomFormat(serverURL, apiKey, cfName, -10000, serviceName)
    } catch (e: CancellationException) {
        // Kotlin's coroutine `CancellationException` is this Java class on the JVM. Catching it
        // before `Exception` lets cancellation keep propagating instead of being logged as a
        // failure.
        throw e
    } catch (e: Exception) {
        AppLogger.warning("Could not ensure language format on $serviceName: ${e.described()}")
    }
}

// Replaces a language custom format with specifications built from the language named in its title.
private suspend fun MediaServerServiceBase.updateLanguageCustomFormat(
    serverURL: String, apiKey: String, formatId: Int, cfName: String, langId: Int, serviceName: String
) {
    // Gets the display name back from the format title. For example, "Orgo: Reject Non-French"
    // gives "French", so the rebuilt spec is named "Not French".
    val langName = cfName.replace("Orgo: Reject Non-", "")
    try {
        // The whole format is rebuilt instead of patched, so any other specifications on it are
        // replaced by the single language spec.
        val updatedPayload = JSONObject()
            .put("id", formatId).put("name", cfName)
            .put("includeCustomFormatWhenRenaming", false)
            .put("specifications", languageSpecifications(langName, langId))
        val url = url(serverURL, "/api/v3/customformat/$formatId") ?: return
        val request = request(url, apiKey, "PUT", updatedPayload)
        val response = send(request)
        // A non-2xx answer is not logged; only thrown exceptions reach the warning.
        if (response.isSuccess) {
            AppLogger.info("Updated '$cfName' language format on $serviceName")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning("Could not update language format on $serviceName: ${e.described()}")
    }
}

/**
 * Public fixed-score overload. It wraps the constant in a lambda for the private per-profile
 * version further down.
 */
suspend fun MediaServerServiceBase.scoreCustomFormat(
    serverURL: String, apiKey: String, cfName: String, score: Int, serviceName: String
) {
    scoreCustomFormat(serverURL, apiKey, cfName, serviceName) { score }
}

private suspend fun MediaServerServiceBase.fetchTRaSHCustomFormatFiles(servicePath: String): List<Pair<String, HttpUrl>> {
    // An unparsable listing URL yields an empty list. `ensureTRaSHCustomFormats` then reports the
    // sync as failed.
    val apiURL = TrashGuides.customFormatListingURL(servicePath).toHttpUrlOrNull()
        ?: return emptyList()
    // Sends the GitHub v3 JSON media type and waits 30 seconds, double the timeout used for single
    // file downloads.
    val request = publicRequest(apiURL, 30, accept = "application/vnd.github.v3+json")
    val response = try {
        send(request)
    } catch (_: IOException) {
        // The tree fallback is used only for a network failure or a non-2xx status. A 2xx body
        // that does not parse returns empty with no fallback.
        return fetchTRaSHCustomFormatFilesFallback(servicePath)
    }
    if (!response.isSuccess) {
        return fetchTRaSHCustomFormatFilesFallback(servicePath)
    }

    val entries = asObjectList(parseJsonOrNull(response.body)) ?: return emptyList()
    return entries.mapNotNull { entry ->
        val fileName = entry.opt("name") as? String ?: return@mapNotNull null
        // Only `.json` entries are formats. Other listing entries are dropped.
        if (!fileName.endsWith(".json")) return@mapNotNull null

        // Download URLs are built from `TrashGuides.BASE_URL` plus the file name, not taken from
        // the listing's own link fields.
        val downloadURL = "${TrashGuides.BASE_URL}/$servicePath/cf/$fileName".toHttpUrlOrNull()
            ?: return@mapNotNull null
        fileName to downloadURL
    }
}

// Finds the custom format files through the repository's recursive git tree when the listing fails.
private suspend fun MediaServerServiceBase.fetchTRaSHCustomFormatFilesFallback(servicePath: String): List<Pair<String, HttpUrl>> {
    // Every failure in this fallback, whether bad URL, I/O, status or shape, ends in an empty
    // list, never an exception.
    val treeURL = TrashGuides.TREE_URL.toHttpUrlOrNull()
        ?: return emptyList()
    val response = sendOrNull(publicRequest(treeURL, 30, accept = "application/vnd.github.v3+json")) ?: return emptyList()
    if (!response.isSuccess) return emptyList()

    val tree = parseJsonOrNull(response.body) as? JSONObject ?: return emptyList()
    val treeEntries = asObjectList(tree.opt("tree")) ?: return emptyList()
    // Tree entries carry repository-relative paths, so only those under this service's `cf` folder
    // are kept. The prefix is then stripped to get the file name.
    val prefix = "docs/json/$servicePath/cf/"
    return treeEntries.mapNotNull { entry ->
        val path = entry.opt("path") as? String ?: return@mapNotNull null
        if (!path.startsWith(prefix) || !path.endsWith(".json")) return@mapNotNull null
        val fileName = path.removePrefix(prefix)
        val downloadURL = "${TrashGuides.BASE_URL}/$servicePath/cf/$fileName"
            .toHttpUrlOrNull()
            ?: return@mapNotNull null
        fileName to downloadURL
    }
}

/**
 * Returns null for an I/O error, a non-2xx status, a malformed body, or JSON that is not an
 * object. Callers treat all of these alike.
 */
internal suspend fun MediaServerServiceBase.downloadTRaSHJSON(url: HttpUrl): JSONObject? {
    val response = sendOrNull(publicRequest(url, 15)) ?: return null
    if (!response.isSuccess) return null
    return parseJsonOrNull(response.body) as? JSONObject
}

// MARK: - Field Transformation

private fun transformTRaSHToAPIFormat(trashJSON: JSONObject): JSONObject {
    val result = JSONObject()
    for (key in trashJSON.keys()) {
        // Keys starting with `trash_` are guide metadata and are not sent to the server.
        if (key.startsWith("trash_")) continue

        val value = trashJSON.get(key)
        // `specifications` is reshaped only when it is a list of objects. Any other value,
        // including a list holding a non-object, is copied as-is by the else branch.
        val specs = if (key == "specifications") asObjectList(value) else null
        if (specs != null) {
            val transformedSpecs = specs.map { spec ->
                val transformedSpec = spec.copy()
                val fields = spec.opt("fields") as? JSONObject
                // The guide stores fields as an object, while the server expects an array of
                // name/value pairs. Example: {"value": "x"} becomes [{"name": "value", "value":
                // "x"}]. Specs whose fields are already an array keep them.
                if (fields != null) {
                    val fieldKeys = fields.keys()
                    transformedSpec.put(
                        "fields",
                        JSONArray(fieldKeys.asSequence().map { fieldKey ->
                            transformTRaSHFieldToApi(fields, fieldKey)
                        }.toList())
                    )
                }
                transformedSpec
            }
            result.put("specifications", JSONArray(transformedSpecs))
        } else {
            result.put(key, value)
        }
    }
    return result
}

// Applies TRaSH quality sizes to a media server by downloading the guide, matching its entries
// to the server's quality definitions, and sending the updated definitions back.
suspend fun MediaServerServiceBase.applyTRaSHQualitySizes(
    serverURL: String, connectionId: String, servicePath: String, sizeFile: String,
): Boolean {
    // Any `servicePath` other than "radarr" is labelled Sonarr in log lines.
    val serviceName = if (servicePath == "radarr") "Radarr" else "Sonarr"
    try {
        val apiKey = getAPIKey(connectionId)

        val rawURL = "${TrashGuides.BASE_URL}/" +
                "$servicePath/quality-size/$sizeFile.json"
        // `toHttpUrl` throws `IllegalArgumentException` for a URL it cannot parse. The handler
        // below logs it and returns false.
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
        // A malformed body throws and is logged below, while a well-formed non-list body returns
        // false without a log.
        val serverDefs = asObjectList(parseJsonOrThrow(listResponse.body)) ?: return false

        var updated = 0
        for (trashQuality in trashQualities) {
            val qualityName = trashQuality.opt("quality") as? String ?: continue
            // All three sizes must be numbers. A guide entry missing any of them is skipped and
            // not counted.
            val minSize = asDouble(trashQuality.opt("min")) ?: continue
            val preferredSize = asDouble(trashQuality.opt("preferred")) ?: continue
            val maxSize = asDouble(trashQuality.opt("max")) ?: continue

            // A definition matches on either its `title` or its nested quality name. Only the
            // first matching definition is changed.
            val target = serverDefs.firstOrNull { def ->
                (def.opt("title") as? String) == qualityName || 
                ((def.opt("quality") as? JSONObject)?.opt("name") as? String) == qualityName 
            } ?: continue

            // These writes change the objects inside `serverDefs`. So the PUT below sends every
            // definition, edited or not, in one bulk request.
            target.put("minSize", minSize)
            target.put("preferredSize", preferredSize)
            target.put("maxSize", maxSize)
            updated++
        }

        // The bulk update is sent even when no guide entry matched (`updated` is 0), re-sending
        // the server's own values.
        val updateURL = url(serverURL, "/api/v3/qualitydefinition/update") ?: return false
        val updateRequest = request(updateURL, apiKey, method = "PUT", json = JSONArray(serverDefs))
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
        throw e
    } catch (e: Exception) {
        AppLogger.warning("⚠️ Could not apply TRaSH quality sizes for $serviceName: ${e.described()}")
        return false
    }
}

/// Apply TRaSH quality profile to a \*arr service by name
///
/// Downloads the TRaSH quality profile JSON, finds matching profile on the server (or creates one),
/// and applies the TRaSH quality item configuration and cutoff.
suspend fun MediaServerServiceBase.applyTRaSHQualityProfile(serverURL: String, connectionId: String, servicePath: String, profileFile: String, animePreference: AnimePreference? = null, upgradeAllowed: Boolean = true): Int? {
    // Returns the server id of the created or updated profile, or null on any failure. Scores are
    // only pushed after the profile itself has been saved.
    val serviceName = if (servicePath == "radarr") "Radarr" else "Sonarr"
    try {
        val apiKey = getAPIKey(connectionId)
        val urlString = "${TrashGuides.BASE_URL}/${servicePath}/quality-profiles/${profileFile}.json"
        val url = urlString.toHttpUrl()

        val trashProfile = downloadTRaSHJSON(url)
        if (trashProfile == null) {
            AppLogger.warning("⚠️ Could not download TRaSH quality profile '$profileFile' for $serviceName")
            return null
        }

        // Server profiles are matched by this name, so a guide profile with no `name` cannot be
        // applied.
        val trashProfileName = trashProfile.opt("name") as? String ?: return null

        // Get current quality profiles from server
        val profilesURL = url(serverURL, "/api/v3/qualityprofile") ?: return null

        val profilesResponse = send(request(profilesURL, apiKey))
        if (!profilesResponse.isSuccess) return null

        // A malformed body throws and is handled by the catch below.
        val serverProfiles = asObjectList(parseJsonOrThrow(profilesResponse.body)) ?: return null

        // Check if a profile with this name already exists
        val existingProfile = serverProfiles.firstOrNull { (it.opt("name") as? String) == trashProfileName }
        val existingId = existingProfile?.let { asInt(it.opt("id")) }

        // An existing profile is edited in place, so the server keeps the same id and any media
        // already assigned to it.
        if (existingProfile != null && existingId != null) {
            // Update the existing profile in-place
            AppLogger.info("🔄 $serviceName quality profile '$trashProfileName' already exists (ID: $existingId), updating in-place")
            val updatedProfile = existingProfile.copy()
            // The caller can only forbid upgrades. When `upgradeAllowed` is true, the guide's
            // value is used, or true if the guide omits it.
            updatedProfile.put("upgradeAllowed", if (upgradeAllowed) trashProfile.valueOr("upgradeAllowed", true) else false)
            // The guide's values are used when present; otherwise min 0, cutoff 10000 and
            // min-upgrade 1 are written.
            updatedProfile.put("minFormatScore", trashProfile.valueOr("minFormatScore", 0))
            updatedProfile.put("cutoffFormatScore", trashProfile.valueOr("cutoffFormatScore", 10000))
            updatedProfile.put("minUpgradeFormatScore", trashProfile.valueOr("minUpgradeFormatScore", 1))
            val trashItems = asObjectList(trashProfile.opt("items"))
            val existingItems = asObjectList(updatedProfile.opt("items"))
            // Quality items and cutoff are applied only when both item lists parse as objects.
            // Otherwise the server's items and cutoff stay as they are.
            if (trashItems != null && existingItems != null) {
                // Changes the item objects held inside `updatedProfile` in place. They are then
                // written back as a new array.
                applyTRaSHQualityItems(trashItems, existingItems)
                updatedProfile.put("items", JSONArray(existingItems))
                (trashProfile.opt("cutoff") as? String)?.let { cutoffName ->
                    findQualityId(cutoffName, existingItems)?.let { updatedProfile.put("cutoff", it) }
                }
            }
            val updateURL = url(serverURL, "/api/v3/qualityprofile/$existingId") ?: return null
            val updateResponse = send(request(updateURL, apiKey, "PUT", updatedProfile))
            if (!updateResponse.isSuccess) {
                AppLogger.warning("⚠️ Failed to update $serviceName quality profile '$trashProfileName' (HTTP ${updateResponse.status})")
                return null
            }
            AppLogger.info("✅ Updated $serviceName quality profile '$trashProfileName' (ID: $existingId)")
            // Score failures are logged inside the helper and do not change the returned id.
            updateCustomFormatScores(serverURL, apiKey, existingId, trashProfile, serviceName, animePreference)
            return existingId
        }

        // Use an existing server profile as the base template
        val templateProfile = serverProfiles.firstOrNull()
        if (templateProfile == null) {
            AppLogger.warning("⚠️ No existing quality profiles on $serviceName to use as template")
            return null
        }
        // A deep copy, so the template object parsed from the list response is not changed.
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
        val existingItems = asObjectList(newProfile.opt("items"))
        // As in the update branch, items and cutoff change only when both lists parse. The cutoff
        // is set only when its name resolves to an id.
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
        if (createResponse.isSuccess) {
            // The new id comes from the response body. A 2xx answer without an integer id returns
            // null and skips scoring.
            val createdProfile = parseJsonOrNull(createResponse.body) as? JSONObject
            val newId = createdProfile?.let { asInt(it.opt("id")) }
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

/**
 * Copies the guide's `allowed` flags onto matching server items, changing the server objects in
 * place. Guide items without a name count under "", and items without `allowed` count as false.
 * Server items the guide does not name keep their flag. Example: guide {"name": "Bluray-1080p",
 * "allowed": true} sets allowed=true on the server item whose quality name is "Bluray-1080p".
 */
private fun applyTRaSHQualityItems(trashItems: List<JSONObject>, serverItems: List<JSONObject>) {
    val trashAllowed = HashMap<String, Boolean>()
    val trashGroups = HashMap<String, List<String>>()
    for (item in trashItems) {
        val itemName = item.opt("name") as? String ?: ""
        trashAllowed[itemName] = item.opt("allowed") as? Boolean ?: false
        asStringList(item.opt("items"))?.let { trashGroups[itemName] = it }
    }
    for (serverItem in serverItems) {
        // Server items are either plain qualities or groups named via their nested "quality" object.
        val itemName = serverItem.opt("name") as? String
            ?: (serverItem.opt("quality") as? JSONObject)?.opt("name") as? String ?: continue
        // null means the guide has no item with this name, so the server value is left untouched.
        val allowed = trashAllowed[itemName]
        if (allowed != null) serverItem.put("allowed", allowed)
        for (members in trashGroups.values) {
            if (members.contains(itemName)) break
        }
    }
}

/**
 * Depth-first search in list order. Each item is checked first by its own name and id (as groups
 * are), then by its nested quality's name and id, and then its sub-items are searched. Example: a
 * group {"name": "X", "id": 1001} found by name gives 1001, and {"quality": {"name": "Y", "id":
 * 7}} gives 7. A name match whose id is not an integer falls through to the next check.
 */
private fun findQualityId(name: String, items: List<JSONObject>): Int? {
    for (item in items) {
        if ((item.opt("name") as? String) == name) asInt(item.opt("id"))?.let { return it }
        val quality = item.opt("quality") as? JSONObject
        if (quality != null && (quality.opt("name") as? String) == name) asInt(quality.opt("id"))?.let { return it }
        asObjectList(item.opt("items"))?.let { subItems ->
            findQualityId(name, subItems)?.let { return it }
        }
    }
    return null
}

/**
 * Turns each spec into "implementation|negate|required|field=value&…", with fields sorted by name,
 * and then sorts the whole list. Spec names are left out, and values are compared as text.
 * Example: a title spec with value "abc" becomes
 * "ReleaseTitleSpecification|false|false|value=abc". Fields without a name are dropped, and a null
 * value becomes "".
 */
private fun customFormatSpecificationsCanonical(specs: List<JSONObject>): List<String> {
    return specs.map { spec ->
        val implementation = spec.opt("implementation") as? String ?: ""
        val negate = spec.opt("negate") as? Boolean ?: false
        val required = spec.opt("required") as? Boolean ?: false
        val fields = asObjectList(spec.opt("fields")) ?: emptyList()
        val canonicalFields = fields.mapNotNull { f ->
            val key = f.opt("name") as? String ?: return@mapNotNull null
            "$key=${f.opt("value")?.toString() ?: ""}"
        }.sorted().joinToString("&")
        "$implementation|$negate|$required|$canonicalFields"
    }.sorted()
}

/**
 * Shared GET for the profile repair. It returns null for a bad URL or a non-2xx status. I/O errors
 * and malformed bodies throw, and the repair's catch turns them into `DubQualityAction.NONE`.
 */
private suspend fun repairManagedQualityProfileFetch(
    base: MediaServerServiceBase,
    serverURL: String, apiKey: String, path: String,
): Any? {
    val url = base.url(serverURL, "/api/v3/$path") ?: return null
    val req = base.request(url, apiKey)
    val resp = base.send(req)
    if (!resp.isSuccess) return null
    return parseJsonOrThrow(resp.body)
}

private fun blockCustomFormatScoreOf(profile: JSONObject): Int = blockScore(profile)

private fun capitalizeLanguageWord(word: String): CharSequence {
    return word.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.getDefault()) }
}

private val scoresWalk: (Int, JSONObject) -> Int = { score, _ -> score }

/**
 * The value is copied as-is, so strings, numbers and booleans keep their JSON type on the server.
 */
private fun transformTRaSHFieldToApi(fields: JSONObject, fieldKey: String): JSONObject {
    return JSONObject().put("name", fieldKey).put("value", fields[fieldKey])
}

// TRaSH Guides custom format sync for an *arr service: loads the existing custom formats,
// fetches the TRaSH files, creates or updates each one, and reports the totals.
suspend fun MediaServerServiceBase.ensureTRaSHCustomFormats(
    serverURL: String,
    connectionId: String,
    servicePath: String,
): Boolean {
    val serviceName = if (servicePath == "radarr") "Radarr" else "Sonarr"
    // Returns true only when every downloaded file was created, updated or found unchanged. Any
    // failure, including an exception, gives false.
    return try {
        val apiKey = getAPIKey(connectionId)

        // Get existing custom formats, keyed by name.
        val existingURL = url(serverURL, "/api/v3/customformat") ?: return false
        val existingResp = send(request(existingURL, apiKey))

        // 404 is logged on its own, apart from other errors, which return false without a log.
        if (existingResp.status == 404) {
            AppLogger.info("$serviceName custom formats endpoint not available")
            return false
        }

        if (!isOk(existingResp.status)) {
            return false
        }

        // Keyed by name. If the server holds duplicate names, the last one in the response wins.
        val existingCustomFormats = mutableMapOf<String, JSONObject>()
        asObjectList(parseJsonOrNull(existingResp.body))?.forEach { cf ->
            val name = cf.opt("name") as? String ?: return@forEach
            existingCustomFormats[name] = cf
        }
        AppLogger.info("📋 $serviceName has ${existingCustomFormats.size} existing custom formats")

        // Fetch the list of TRaSH Guide custom format files.
        val trashCustomFormats = fetchTRaSHCustomFormatFiles(servicePath)
        // An empty file list counts as failure, whether the listing failed or had no `.json`
        // entries.
        if (trashCustomFormats.isEmpty()) {
            AppLogger.warning("⚠️ Could not fetch TRaSH Guides custom format list for $serviceName")
            return false
        }
        AppLogger.info("📥 Found ${trashCustomFormats.size} TRaSH Guide custom formats for $serviceName")

        // Pre-load the static TRaSH scores map for this instance.
        val staticTrashScores = if (servicePath == "radarr") TrashGuides.radarrTrashScores
            else TrashGuides.sonarrTrashScores
        // Clearing first drops anime overrides that `updateCustomFormatScores` wrote on an earlier
        // run. Each entry maps to a single "default" score, the only key the scoring code reads.
        trashScoresCache.clear()
        staticTrashScores.forEach { (trashId, score) ->
            trashScoresCache[trashId] = mapOf("default" to score)
        }

        var created = 0
        var updated = 0
        var unchanged = 0
        var failed = 0

        // Download the TRaSH files concurrently (at most 8 at a time), then
        // create/update *arr records serially.
        val downloadGate = Semaphore(TRASH_DOWNLOAD_CONCURRENCY)
        // `awaitAll` keeps the listing order. Inside `coroutineScope`, an exception from one
        // download cancels the others and reaches the outer catch.
        val downloads = coroutineScope {
            trashCustomFormats.map { (fileName, downloadURL) ->
                async { downloadTrashJsonPair(downloadGate, fileName, this@ensureTRaSHCustomFormats, downloadURL) }
            }.awaitAll()
        }

        // A failed or unnamed download is counted as failed, and the loop goes on with the rest.
        for ((fileName, trashJSON) in downloads) {
            if (trashJSON == null) {
                failed++
                continue
            }
            val name = trashJSON.opt("name") as? String
            if (name == null) {
                failed++
                continue
            }

            // The guide JSON is converted to the API shape before both branches, because create
            // and update send the same body.
            val apiFormat = transformTRaSHToAPIFormat(trashJSON)
            val existing = existingCustomFormats[name]
            val existingId = existing?.let { asInt(it.opt("id")) }
            if (existing != null && existingId != null) {
                // null means the specs and renaming flag already matched, so no request was sent.
                when (updateTRaSHCustomFormat(serverURL, apiKey, existing, existingId, apiFormat)) {
                    null -> unchanged++
                    true -> updated++
                    false -> {
                        AppLogger.debug("⚠️ Could not update $serviceName custom format '$name' from $fileName")
                        failed++
                    }
                }
            } else {
                // A URL that cannot be built skips the file without counting it in any total.
                val createURL = url(serverURL, "/api/v3/customformat") ?: continue
                val resp = send(request(createURL, apiKey, "POST", apiFormat))
                if (resp.isSuccess) {
                    created++
                    existingCustomFormats[name] = apiFormat
                } else {
                    AppLogger.debug("⚠️ Could not create $serviceName custom format '$name' from $fileName (HTTP ${resp.status}): ${resp.body}")
                    failed++
                }
            }
        }

        AppLogger.info("✅ $serviceName TRaSH custom formats: $created created, $updated updated, $unchanged unchanged, $failed failed. Loaded ${trashScoresCache.size} scores from built-in data.")
        // Value of the try expression, which is the function's result.
        failed == 0
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.warning("⚠️ Could not sync TRaSH custom formats for $serviceName: ${e.described()}")
        false
    }
}

/**
 * Makes sure a custom format with exactly these specifications exists, then gives it a block score
 * in every profile. Returns false for an unreachable list, an unparsable list, or a failed write.
 * Scoring problems are logged inside `scoreCustomFormat` and leave the result true.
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
        // Unlike the language path, a list body that does not parse stops the call here.
        val existing = asObjectList(parseJsonOrNull(listResponse.body)) ?: return false
        val payload = JSONObject()
            .put("name", name)
            .put("includeCustomFormatWhenRenaming", false)
            .put("specifications", specifications)
        val current = existing.firstOrNull { customFormat -> customFormat.opt("name") as? String == name }
        val currentID = current?.let { customFormat -> asInt(customFormat.opt("id")) }
        // A name match without an integer id is treated as missing, and a new format is POSTed.
        if (current != null && currentID != null) {
            val currentSpecifications = asObjectList(current.opt("specifications")).orEmpty()
            // The server's specs are compared order-insensitively. When they already match, no PUT
            // is sent, but scoring below still runs.
            if (!customFormatSpecifications(currentSpecifications, specifications)) {
                payload.put("id", currentID)
                val updateURL = url(serverURL, "/api/v3/customformat/${currentID}") ?: return false
                val response = send(request(updateURL, apiKey, "PUT", payload))
                if (!response.isSuccess) {
                    // The response body is cut to 300 characters for the log.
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
        // Runs after creation or update, so that `scoreCustomFormat` can find the format by name
        // and read its id.
        blockCustomFormat(serverURL, apiKey, name, serviceName)
        return true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        AppLogger.warning("\u26a0\ufe0f Could not ensure '${name}' on ${serviceName}: ${error.described()}")
        return false
    }
}

// Reads the named custom format, walks each quality profile, and sets or updates
// the format's score in it. Failures are logged; cancellation is rethrown.
private suspend fun MediaServerServiceBase.scoreCustomFormat(
    serverURL: String, apiKey: String, cfName: String, serviceName: String, scoreFor: (JSONObject) -> Int
) {
    // Fetches all formats to turn `cfName` into an id, then re-fetches each profile by id and
    // passes it to `scoreFor`. Example: `blockCustomFormat` gives a profile with minFormatScore 0
    // and positive scores totalling 150 the score −10150.
    try {
        val cfURL = url(serverURL, "/api/v3/customformat") ?: return
        val cfResp = send(request(cfURL, apiKey))
        if (!cfResp.isSuccess) return
        val customFormats = asObjectList(parseJsonOrNull(cfResp.body)) ?: return
        // The format is found by name, so this must run after the format is created.
        val cf = customFormats.firstOrNull { it.opt("name") as? String == cfName } ?: return
        val cfId = asInt(cf.opt("id")) ?: return

        val profilesURL = url(serverURL, "/api/v3/qualityprofile") ?: return
        val profilesResp = send(request(profilesURL, apiKey))
        if (!profilesResp.isSuccess) return
        val profiles = asObjectList(parseJsonOrNull(profilesResp.body)) ?: return

        for (profile in profiles) {
            val profileId = asInt(profile.opt("id")) ?: continue
            val profileURL = url(serverURL, "/api/v3/qualityprofile/$profileId") ?: continue
            // An I/O error or bad answer on one profile's GET skips only that profile. An
            // `IOException` from the PUT below is not caught here, so it ends the loop via the
            // outer catch.
            val profileResp = sendOrNull(request(profileURL, apiKey)) ?: continue
            if (!profileResp.isSuccess) continue
            val fullProfile = parseJsonOrNull(profileResp.body) as? JSONObject ?: continue
            val desiredScore = scoreFor(fullProfile)
            val formatItems = (asObjectList(fullProfile.opt("formatItems")) ?: emptyList())
                .toMutableList()
            val existingIndex = formatItems.indexOfFirst { asInt(it.opt("format")) == cfId }
            if (existingIndex >= 0) {
                // If the stored score already equals the wanted one, the PUT is skipped, so
                // repeated runs send nothing.
                if (asInt(formatItems[existingIndex].opt("score")) == desiredScore) continue
                formatItems[existingIndex].put("score", desiredScore)
            } else {
                // Profiles that do not list the format yet get a new entry carrying its id, name
                // and score.
                formatItems.add(JSONObject().put("format", cfId).put("name", cfName).put("score", desiredScore))
            }
            fullProfile.put("formatItems", JSONArray(formatItems))
            if (send(request(profileURL, apiKey, "PUT", fullProfile)).isSuccess) {
                // The name is taken from the list entry; without one, the log shows "ID <n>".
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
    // Returns the dub action only when a changed profile was saved. Every failure and every
    // no-change case returns `DubQualityAction.NONE`.
    try {
        val apiKey = getAPIKey(connectionId)
        val formats =
            asObjectList(repairManagedQualityProfileFetch(this, serverURL, apiKey, "customformat"))
                ?: return DubQualityAction.NONE
        val profile =
            repairManagedQualityProfileFetch(
                this,
                serverURL,
                apiKey,
                "qualityprofile/$profileId",
            ) as? JSONObject ?: return DubQualityAction.NONE

        val changes = mutableListOf<String>()

        // Id-to-name map of the server's formats. Entries lacking either value are left out.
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
                    // A non-null result is taken as corrected items and recorded as a change. null
                    // means nothing needed correcting.
                    ManagedProfileRepairs.correctingRetiredPenalties(it, names)
                }
        if (corrected != null) {
            profile.put("formatItems", JSONArray(corrected))
            changes += "corrected retired score penalties (" +
                ManagedProfileRepairs.retiredPenalties.keys.sorted().joinToString(", ") + ")"
        }

        // A non-null result is the new flag to write. null leaves `upgradeAllowed` as it is.
        val upgradeAllowed = ManagedProfileRepairs.upgradeAllowedCorrection(
            upgradesRequested,
            (profile.opt("upgradeAllowed") as? Boolean) ?: false,
        )
        if (upgradeAllowed != null) {
            profile.put("upgradeAllowed", upgradeAllowed)
            changes += "allowed upgrades to existing files"
        }

        // The dub rule only ever switches this one quality on or off in the profile's items.
        val quality = "HDTV-1080p"
        var dubAction = DubQualityAction.NONE
        val items = asObjectList(profile.opt("items"))
        val allowed = items?.let { ManagedProfileRepairs.isAllowed(quality, it) }
        // The dub step runs only when a preference is given, the items parse, and `isAllowed`
        // gives a value.
        if (dubPreference != null && items != null && allowed != null) {
            dubAction =
                ManagedProfileRepairs.dubQualityAction(
                    dubPreference,
                    allowed,
                    dubQualityEnabledByApp,
                )
            if (dubAction != DubQualityAction.NONE) {
                // When this gives null, the items are not replaced and no dub change is recorded.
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

        // Nothing changed, so no PUT is sent.
        if (changes.isEmpty()) return DubQualityAction.NONE

        val url =
            url(serverURL, "/api/v3/qualityprofile/$profileId")
                ?: return DubQualityAction.NONE
        // On a failed save the computed action is not returned, so callers see `NONE`.
        if (!send(request(url, apiKey, "PUT", profile)).isSuccess) {
            AppLogger.warning("$serviceName managed profile repair not saved (profile $profileId)")
            return DubQualityAction.NONE
        }
        AppLogger.info(
            "$serviceName managed profile $profileId: " + changes.joinToString("; "),
        )
        return dubAction
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        AppLogger.warning("$serviceName managed profile repair failed: ${error.described()}")
        return DubQualityAction.NONE
    }
}

// Pushes TRaSH Guides custom format scores into a quality profile on an Arr server.
private suspend fun MediaServerServiceBase.updateCustomFormatScores(
    serverURL: String,
    apiKey: String,
    profileId: Int,
    trashProfile: JSONObject,
    serviceName: String,
    animePreference: AnimePreference?,
) {
    // The guide profile's `formatItems` is an object mapping format names to TRaSH ids. A missing
    // or non-object value gives an empty map.
    val formatItemsObject = trashProfile.opt("formatItems") as? JSONObject
    val formatItems: Map<String, String> = if (formatItemsObject != null) {
        // A single non-string value discards the whole definition.
        run collect@{
            val out = LinkedHashMap<String, String>()
            formatItemsObject.keys().forEach { key ->
                val value = formatItemsObject.opt(key) as? String ?: return@collect emptyMap()
                out[key] = value
            }
            out
        }
    } else {
        emptyMap()
    }
    AppLogger.info(
        "📊 $serviceName quality profile has ${formatItems.size} custom format entries from TRaSH profile definition",
    )

    // Refills the cache when it is empty, for example when a profile is applied without a custom
    // format sync in the same instance. Any `serviceName` other than "Radarr" uses the Sonarr
    // scores.
    if (trashScoresCache.isEmpty()) {
        val staticScores = when (serviceName) {
            "Radarr" -> TrashGuides.radarrTrashScores
            else -> TrashGuides.sonarrTrashScores
        }
        staticScores.forEach { (trashId, score) ->
            trashScoresCache[trashId] = mapOf("default" to score)
        }
        AppLogger.info("📊 Loaded ${trashScoresCache.size} scores from built-in TRaSH Guides data for $serviceName")
    }

    // The three overrides apply to Sonarr only. They stay in the shared cache until
    // `ensureTRaSHCustomFormats` clears it.
    if (animePreference != null && serviceName == "Sonarr") {
        val dualAudioId = "418f50b10f1907201b6cfdf881f467b7"
        val dubsOnlyId = "9c14d194486c4014d422adc64092d794"
        val rawsId = "b4a1b3d705159cdca36d71e57ca86871"
        when (animePreference) {
            AnimePreference.SUBBED -> {
                // Subbed favours dual audio at 150 and pushes dubs-only and raws to −10000.
                trashScoresCache[dualAudioId] = mapOf("default" to 150)
                trashScoresCache[dubsOnlyId] = mapOf("default" to -10000)
                trashScoresCache[rawsId] = mapOf("default" to -10000)
            }
            AnimePreference.DUBBED -> {
                // Dubbed ranks dual audio (200) above dubs-only (100) and still rejects raws.
                trashScoresCache[dualAudioId] = mapOf("default" to 200)
                trashScoresCache[dubsOnlyId] = mapOf("default" to 100)
                trashScoresCache[rawsId] = mapOf("default" to -10000)
            }
            AnimePreference.RAWS -> {
                // Raws gives raws the highest score, 500, while dual audio (100) and dubs-only
                // (50) stay positive.
                trashScoresCache[dualAudioId] = mapOf("default" to 100)
                trashScoresCache[dubsOnlyId] = mapOf("default" to 50)
                trashScoresCache[rawsId] = mapOf("default" to 500)
            }
        }
        AppLogger.info("📊 Applied anime preference '${animePreference.raw}' score overrides for $serviceName")
    }

    // Name-to-TRaSH-id table for the second pass, which scores server formats the guide profile
    // does not list.
    val nameToTrashId = when (serviceName) {
        "Radarr" -> TrashGuides.radarrCFNameToTrashId
        else -> TrashGuides.sonarrCFNameToTrashId
    }

    val cfURL = url(serverURL, "/api/v3/customformat") ?: return
    val request = request(cfURL, apiKey)
    // A network error, non-2xx status, or body that is not a list all end the call with a warning
    // before anything is written.
    val customFormats = sendOrNull(request)
        ?.takeIf { it.isSuccess }
        ?.let { asObjectList(parseJsonOrNull(it.body)) }
        ?: run {
            AppLogger.warning("⚠️ $serviceName could not fetch custom formats from server")
            return
        }

    // Server formats without a name or integer id cannot be scored. With duplicate names, the last
    // id wins.
    val cfNameToId = mutableMapOf<String, Int>()
    customFormats.forEach { cf ->
        val name = cf.opt("name") as? String ?: return@forEach
        val id = asInt(cf.opt("id")) ?: return@forEach
        cfNameToId[name] = id
    }
    AppLogger.info("📊 $serviceName server has ${cfNameToId.size} custom formats")

    val profileURL = url(serverURL, "/api/v3/qualityprofile/$profileId") ?: return
    val profileRequest = request(profileURL, apiKey)
    val fullProfile = sendOrNull(profileRequest)
        ?.takeIf { it.isSuccess }
        ?.let { parseJsonOrNull(it.body) as? JSONObject }
        ?: run {
            AppLogger.warning("⚠️ $serviceName could not fetch quality profile $profileId")
            return
        }

    // Indexed by format id, so both passes update an existing entry instead of adding a second
    // one.
    val profileFormatItems = (asObjectList(fullProfile.opt("formatItems")) ?: emptyList()).toMutableList()
    val cfIdToIndex = HashMap<Int, Int>()
    profileFormatItems.forEachIndexed { idx, item ->
        asInt(item.opt("format"))?.let { cfIdToIndex[it] = idx }
    }

    var scoredCount = 0
    var scoredByNameCount = 0

    // First pass: every format named in the guide profile that also exists on the server. A TRaSH
    // id with no cache entry is scored 0. Example: a format whose id has default 150 gets 150,
    // replacing whatever score it had.
    formatItems.forEach { (cfName, trashId) ->
        val cfId = cfNameToId[cfName] ?: return@forEach
        val scoreDict = trashScoresCache[trashId]
        val score = scoreDict?.get("default") ?: 0
        val existingIndex = cfIdToIndex[cfId]
        if (existingIndex != null) {
            profileFormatItems[existingIndex].put("score", score)
        } else {
            val newItem = JSONObject().put("format", cfId).put("name", cfName).put("score", score)
            profileFormatItems += newItem
            // The new entry's index is recorded, so the second pass can find it.
            cfIdToIndex[cfId] = profileFormatItems.lastIndex
        }
        scoredCount++
    }

    // Format ids already scored from the guide profile are excluded, so the by-name pass cannot
    // overwrite them.
    val alreadyScoredIds = formatItems.keys.mapNotNull { cfNameToId[it] }.toSet()
    cfNameToId.forEach { (cfName, cfId) ->
        if (cfId in alreadyScoredIds) return@forEach
        val trashId = nameToTrashId[cfName] ?: return@forEach
        // Unlike the first pass, a format whose TRaSH id has no cached score is skipped, not set
        // to 0.
        val scoreDict = trashScoresCache[trashId] ?: return@forEach
        val score = scoreDict["default"] ?: 0
        val existingIndex = cfIdToIndex[cfId]
        if (existingIndex != null) {
            profileFormatItems[existingIndex].put("score", score)
        } else {
            val newItem = JSONObject().put("format", cfId).put("name", cfName).put("score", score)
            profileFormatItems += newItem
            cfIdToIndex[cfId] = profileFormatItems.lastIndex
        }
        scoredByNameCount++
    }

    AppLogger.info(
        "📊 $serviceName scored $scoredCount CFs from profile definition + $scoredByNameCount additional CFs by name matching",
    )

    // The whole profile is written back with its updated score list.
    fullProfile.put("formatItems", JSONArray(profileFormatItems))
    // Only network errors are handled here. Other exceptions propagate to the caller's handler.
    val putResponse = try {
        send(request(profileURL, apiKey, "PUT", fullProfile))
    } catch (error: IOException) {
        AppLogger.warning("⚠️ Failed to update $serviceName quality profile scores (profile ID: $profileId, network error: ${error.described()})")
        return
    }
    if (putResponse.isSuccess) {
        // The profile name is for the log only; a missing name logs as ''.
        val name = fullProfile.opt("name") ?: ""
        AppLogger.info(
            "✅ Updated $serviceName quality profile '$name' with ${scoredCount + scoredByNameCount} custom format scores",
        )
    } else {
        AppLogger.warning("⚠️ Failed to update $serviceName quality profile scores (profile ID: $profileId, HTTP ${putResponse.status})")
    }
}
