package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

// TRaSH Guides custom format sync for an *arr service: loads the existing custom formats,
// fetches the TRaSH files, creates or updates each one, and reports the totals.
suspend fun MediaServerServiceBase.ensureTRaSHCustomFormats(
    serverURL: String,
    connectionId: String,
    servicePath: String,
): Boolean {
    // Any servicePath other than "radarr" is treated as Sonarr.
    val serviceName = if (servicePath == "radarr") "Radarr" else "Sonarr"
    return try {
        val apiKey = getAPIKey(connectionId)

        // Get existing custom formats, keyed by name.
        val existingURL = url(serverURL, "/api/v3/customformat") ?: return false
        val existingResp = send(request(existingURL, apiKey))

        if (existingResp.status == 404) {
            AppLogger.info("$serviceName custom formats endpoint not available")
            return false
        }

        if (!isOk(existingResp.status)) {
            return false
        }

        val existingCustomFormats = mutableMapOf<String, JSONObject>()
        asObjectList(parseJsonOrNull(existingResp.body))?.forEach { cf ->
            val name = cf.opt("name") as? String ?: return@forEach
            existingCustomFormats[name] = cf
        }
        AppLogger.info("📋 $serviceName has ${existingCustomFormats.size} existing custom formats")

        // Fetch the list of TRaSH Guide custom format files.
        val trashCustomFormats = fetchTRaSHCustomFormatFiles(servicePath)
        if (trashCustomFormats.isEmpty()) {
            AppLogger.warning("⚠️ Could not fetch TRaSH Guides custom format list for $serviceName")
            return false
        }
        AppLogger.info("📥 Found ${trashCustomFormats.size} TRaSH Guide custom formats for $serviceName")

        // Pre-load the static TRaSH scores map for this instance.
        val staticTrashScores = if (servicePath == "radarr") TrashGuides.radarrTrashScores
            else TrashGuides.sonarrTrashScores
        // The cache is cleared first so scores from a previous run, possibly for the other
        // service, never mix with this one.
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
        val downloadGate = Semaphore(8)
        // coroutineScope waits for every download before any write starts, and if one download
        // throws, the scope cancels the rest and the outer catch reports the whole sync as failed.
        val downloads = coroutineScope {
            trashCustomFormats.map { (fileName, downloadURL) ->
                async { fileName to downloadTrashFormat(downloadGate, downloadURL) }
            }.awaitAll()
        }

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

            val apiFormat = transformTRaSHToAPIFormat(trashJSON)
            val existing = existingCustomFormats[name]
            val existingId = existing?.let { asInt(it.opt("id")) }
            // A format with no integer id cannot be updated, so it is created instead.
            if (existing != null && existingId != null) {
                when (updateTRaSHCustomFormat(serverURL, apiKey, existing, existingId, apiFormat)) {
                    // A null result means the existing format already matched, so nothing was
                    // sent.
                    null -> unchanged++
                    true -> updated++
                    false -> {
                        AppLogger.debug("⚠️ Could not update $serviceName custom format '$name' from $fileName")
                        failed++
                    }
                }
            } else {
                // An unbuildable URL skips the file without counting it as failed.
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
        // Success only when every file was created, updated or unchanged; for example 40 created
        // and 1 failed returns false.
        failed == 0
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the generic Exception handler below never swallows it as an
        // ordinary sync failure.
        throw e
    } catch (e: Exception) {
        AppLogger.warning("⚠️ Could not sync TRaSH custom formats for $serviceName: ${described(e)}")
        false
    }
}
