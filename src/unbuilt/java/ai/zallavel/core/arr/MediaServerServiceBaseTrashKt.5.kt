package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

// Pushes TRaSH Guides custom format scores into a quality profile on an Arr server.
private suspend fun MediaServerServiceBase.updateCustomFormatScores(
    serverURL: String,
    apiKey: String,
    profileId: Int,
    trashProfile: JSONObject,
    serviceName: String,
    animePreference: AnimePreference?,
) {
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

    // Only an empty cache is seeded, so scores already cached are never replaced here; any server
    // name other than "Radarr" gets the Sonarr table.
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

    // These writes go into the shared cache and are never undone, so a later call without a
    // preference still sees the last overrides.
    if (animePreference != null && serviceName == "Sonarr") {
        val dualAudioId = "418f50b10f1907201b6cfdf881f467b7"
        val dubsOnlyId = "9c14d194486c4014d422adc64092d794"
        val rawsId = "b4a1b3d705159cdca36d71e57ca86871"
        when (animePreference) {
            AnimePreference.SUBBED -> {
                trashScoresCache[dualAudioId] = mapOf("default" to 150)
                trashScoresCache[dubsOnlyId] = mapOf("default" to -10000)
                trashScoresCache[rawsId] = mapOf("default" to -10000)
            }
            AnimePreference.DUBBED -> {
                trashScoresCache[dualAudioId] = mapOf("default" to 200)
                trashScoresCache[dubsOnlyId] = mapOf("default" to 100)
                trashScoresCache[rawsId] = mapOf("default" to -10000)
            }
            AnimePreference.RAWS -> {
                trashScoresCache[dualAudioId] = mapOf("default" to 100)
                trashScoresCache[dubsOnlyId] = mapOf("default" to 50)
                trashScoresCache[rawsId] = mapOf("default" to 500)
            }
        }
        AppLogger.info("📊 Applied anime preference '${animePreference.raw}' score overrides for $serviceName")
    }

    val nameToTrashId = when (serviceName) {
        "Radarr" -> TrashGuides.radarrCFNameToTrashId
        else -> TrashGuides.sonarrCFNameToTrashId
    }

    val cfURL = url(serverURL, "/api/v3/customformat") ?: return
    val request = request(cfURL, apiKey)
    val customFormats = sendOrNull(request)
        ?.takeIf { it.isSuccess }
        ?.let { asObjectList(parseJsonOrNull(it.body)) }
        ?: run {
            AppLogger.warning("⚠️ $serviceName could not fetch custom formats from server")
            return
        }

    // A duplicate name keeps the last id the server returned; entries missing a string name or
    // integer id are ignored.
    val cfNameToId = mutableMapOf<String, Int>()
    customFormats.forEach { cf ->
        val name = cf.opt("name") as? String ?: return@forEach
        val id = asInt(cf.opt("id")) ?: return@forEach
        cfNameToId[name] = id
    }
    AppLogger.info("📊 $serviceName server has ${cfNameToId.size} custom formats")

    // Scores are applied only once both the format list and the profile have been fetched; either
    // failure aborts with nothing sent.
    val profileURL = url(serverURL, "/api/v3/qualityprofile/$profileId") ?: return
    val profileRequest = request(profileURL, apiKey)
    val fullProfile = sendOrNull(profileRequest)
        ?.takeIf { it.isSuccess }
        ?.let { parseJsonOrNull(it.body) as? JSONObject }
        ?: run {
            AppLogger.warning("⚠️ $serviceName could not fetch quality profile $profileId")
            return
        }

    val profileFormatItems = (asObjectList(fullProfile.opt("formatItems")) ?: emptyList()).toMutableList()
    // Maps a custom format id to its position in profileFormatItems so an existing entry is
    // updated in place instead of duplicated.
    val cfIdToIndex = HashMap<Int, Int>()
    profileFormatItems.forEachIndexed { idx, item ->
        asInt(item.opt("format"))?.let { cfIdToIndex[it] = idx }
    }

    var scoredCount = 0
    var scoredByNameCount = 0

    // Names the server does not have are skipped; formatItems keeps the definition's key order, so
    // the log count is deterministic.
    formatItems.forEach { (cfName, trashId) ->
        val cfId = cfNameToId[cfName] ?: return@forEach
        val scoreDict = trashScoresCache[trashId]
        // A TRaSH id with no cached score still gets written, as 0, so the profile entry is reset
        // rather than left alone.
        val score = scoreDict?.get("default") ?: 0
        val existingIndex = cfIdToIndex[cfId]
        if (existingIndex != null) {
            profileFormatItems[existingIndex].put("score", score)
        } else {
            val newItem = JSONObject().put("format", cfId).put("name", cfName).put("score", score)
            profileFormatItems += newItem
            // New entries are indexed right away so the name-matching pass below updates them
            // instead of appending a second copy.
            cfIdToIndex[cfId] = profileFormatItems.lastIndex
        }
        scoredCount++
    }

    // Formats already scored from the profile definition are excluded so name matching cannot
    // overwrite their scores.
    val alreadyScoredIds = formatItems.keys.mapNotNull { cfNameToId[it] }.toSet()
    cfNameToId.forEach { (cfName, cfId) ->
        if (cfId in alreadyScoredIds) return@forEach
        val trashId = nameToTrashId[cfName] ?: return@forEach
        // Unlike the first pass, name matches without a cached score are skipped, not zeroed.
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

    // The whole fetched profile is sent back with only formatItems replaced, so its other fields
    // are kept as the server returned them.
    fullProfile.put("formatItems", JSONArray(profileFormatItems))
    // Only IOException is caught here; the fetch steps above turn any failure into an early
    // return.
    val putResponse = try {
        send(request(profileURL, apiKey, "PUT", fullProfile))
    } catch (error: IOException) {
        AppLogger.warning("⚠️ Failed to update $serviceName quality profile scores (profile ID: $profileId, network error: ${described(error)})")
        return
    }
    if (putResponse.isSuccess) {
        val name = fullProfile.opt("name") ?: ""
        AppLogger.info(
            "✅ Updated $serviceName quality profile '$name' with ${scoredCount + scoredByNameCount} custom format scores",
        )
    } else {
        AppLogger.warning("⚠️ Failed to update $serviceName quality profile scores (profile ID: $profileId, HTTP ${putResponse.status})")
    }
}
