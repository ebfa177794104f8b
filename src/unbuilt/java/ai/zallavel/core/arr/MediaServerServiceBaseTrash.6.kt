package ai.zallavel.core.arr

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

private suspend fun MediaServerServiceBase.fetchTRaSHCustomFormatFiles(servicePath: String): List<Pair<String, HttpUrl>> {
    val apiURL = TrashGuides.customFormatListingURL(servicePath).toHttpUrlOrNull()
        ?: return emptyList()
    val request = publicRequest(apiURL, 30, accept = "application/vnd.github.v3+json")
    val response = try {
        send(request)
    } catch (_: IOException) {
        return fetchTRaSHCustomFormatFilesFallback(servicePath)
    }
    if (!response.isSuccess) {
        return fetchTRaSHCustomFormatFilesFallback(servicePath)
    }

    // A successful response that isn't a JSON array yields no files; only transport failures and
    // non-success statuses fall back to the tree.
    val entries = asObjectList(parseJsonOrNull(response.body)) ?: return emptyList()
    return entries.mapNotNull { entry ->
        val fileName = entry.opt("name") as? String ?: return@mapNotNull null
        if (!fileName.endsWith(".json")) return@mapNotNull null

        // Files come from the same pinned commit as the fallback tree, so both paths resolve to
        // identical content whatever the listing itself points at.
        val downloadURL = "https://raw.githubusercontent.com/TRaSH-Guides/Guides/59adea09a5fbb1b7a71979589fd87f2e92f0f399/docs/json/$servicePath/cf/$fileName".toHttpUrlOrNull()
            ?: return@mapNotNull null
        fileName to downloadURL
    }
}

// Finds the custom format files through the repository's recursive git tree when the listing fails.
private suspend fun MediaServerServiceBase.fetchTRaSHCustomFormatFilesFallback(servicePath: String): List<Pair<String, HttpUrl>> {
    val treeURL = "https://api.github.com/repos/TRaSH-Guides/Guides/git/trees/59adea09a5fbb1b7a71979589fd87f2e92f0f399?recursive=1".toHttpUrlOrNull()
        ?: return emptyList()
    val response = sendOrNull(publicRequest(treeURL, 30, accept = "application/vnd.github.v3+json")) ?: return emptyList()
    if (!response.isSuccess) return emptyList()

    val tree = parseJsonOrNull(response.body) as? JSONObject ?: return emptyList()
    val treeEntries = asObjectList(tree.opt("tree")) ?: return emptyList()
    val prefix = "docs/json/$servicePath/cf/"
    return treeEntries.mapNotNull { entry ->
        val path = entry.opt("path") as? String ?: return@mapNotNull null
        // The recursive tree lists every file in the repository, so only JSON files directly under
        // this service's cf folder are kept; nested paths would keep their subfolder in the file
        // name.
        if (!path.startsWith(prefix) || !path.endsWith(".json")) return@mapNotNull null
        val fileName = path.removePrefix(prefix)
        val downloadURL = "https://raw.githubusercontent.com/TRaSH-Guides/Guides/59adea09a5fbb1b7a71979589fd87f2e92f0f399/docs/json/$servicePath/cf/$fileName"
            .toHttpUrlOrNull()
            ?: return@mapNotNull null
        fileName to downloadURL
    }
}

internal suspend fun MediaServerServiceBase.downloadTRaSHJSON(url: HttpUrl): JSONObject? {
    // Network errors, non-success statuses and non-object bodies all return null.
    val response = sendOrNull(publicRequest(url, 15)) ?: return null
    if (!response.isSuccess) return null
    return parseJsonOrNull(response.body) as? JSONObject
}

// MARK: - Field Transformation

private fun transformTRaSHToAPIFormat(trashJSON: JSONObject): JSONObject {
    val result = JSONObject()
    for (key in trashJSON.keys()) {
        // Keys prefixed with trash_ are guide metadata and are dropped from the API payload.
        if (key.startsWith("trash_")) continue

        val value = trashJSON.get(key)
        // A specifications value that isn't a list of objects is copied as is by the else branch.
        val specs = if (key == "specifications") asObjectList(value) else null
        if (specs != null) {
            val transformedSpecs = specs.map { spec ->
                val transformedSpec = spec.copy()
                val fields = spec.opt("fields") as? JSONObject
                // Specs without a fields object are passed through unchanged; fields given as an
                // object are rewritten as an array with one entry per key, in the object's key
                // order.
                if (fields != null) {
                    val fieldKeys = fields.keys()
                    transformedSpec.put(
                        "fields",
                        JSONArray(fieldKeys.asSequence().map { fieldKey ->
                            transformTRaSHFieldToAPIFormat(fields, fieldKey)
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
