package ai.zallavel.core.arr

import java.util.Locale
import org.json.JSONObject

private fun applyTRaSHQualityItems(trashItems: List<JSONObject>, serverItems: List<JSONObject>) {
    val trashAllowed = HashMap<String, Boolean>()
    val trashGroups = HashMap<String, List<String>>()
    for (item in trashItems) {
        val itemName = item.opt("name") as? String ?: ""
        // A later item with the same name overwrites an earlier one; a missing or non-boolean
        // "allowed" counts as false.
        trashAllowed[itemName] = item.opt("allowed") as? Boolean ?: false
        asStringList(item.opt("items"))?.let { trashGroups[itemName] = it }
    }
    for (serverItem in serverItems) {
        // Server items are either plain qualities or groups named via their nested "quality" object.
        val itemName = serverItem.opt("name") as? String
            ?: (serverItem.opt("quality") as? JSONObject)?.opt("name") as? String ?: continue
        val allowed = trashAllowed[itemName]
        // Only names present in the trash list change "allowed"; other server items keep their
        // current value.
        if (allowed != null) serverItem.put("allowed", allowed)
        // This loop breaks on the first group containing the name and has no other effect on
        // serverItem.
        for (members in trashGroups.values) {
            if (members.contains(itemName)) break
        }
    }
}

private fun findQualityId(name: String, items: List<JSONObject>): Int? {
    for (item in items) {
        // A match whose "id" is missing or not an int is skipped and the search continues,
        // including into nested "items".
        if ((item.opt("name") as? String) == name) asInt(item.opt("id"))?.let { return it }
        val quality = item.opt("quality") as? JSONObject
        if (quality != null && (quality.opt("name") as? String) == name) asInt(quality.opt("id"))?.let { return it }
        asObjectList(item.opt("items"))?.let { subItems ->
            findQualityId(name, subItems)?.let { return it }
        }
    }
    return null
}

private fun customFormatSpecificationsCanonical(specs: List<JSONObject>): List<String> {
    return specs.map { spec ->
        val implementation = spec.opt("implementation") as? String ?: ""
        val negate = spec.opt("negate") as? Boolean ?: false
        val required = spec.opt("required") as? Boolean ?: false
        val fields = asObjectList(spec.opt("fields")) ?: emptyList()
        // Fields without a string "name" are dropped; sorting both fields and specs makes the
        // result independent of input order.
        val canonicalFields = fields.mapNotNull { f ->
            val key = f.opt("name") as? String ?: return@mapNotNull null
            "$key=${f.opt("value")?.toString() ?: ""}"
        }.sorted().joinToString("&")
        "$implementation|$negate|$required|$canonicalFields"
    }.sorted()
}

private suspend fun repairManagedQualityProfileFetch(
    base: MediaServerServiceBase,
    serverURL: String, apiKey: String, path: String,
): Any? {
    val url = base.url(serverURL, "/api/v3/$path") ?: return null
    val req = base.request(url, apiKey)
    val resp = base.send(req)
    // Any non-success response yields null, but a successful body that fails to parse throws
    // instead.
    if (!resp.isSuccess) return null
    return parseJsonOrThrow(resp.body)
}

private fun blockCustomFormatScoreOf(profile: JSONObject): Int = blockScore(profile)

private fun capitalizeLanguageWord(word: String): CharSequence {
    // The first character uses the default locale while the rest uses Locale.ROOT, so the result
    // can vary by device locale.
    return word.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.getDefault()) }
}

private val scoresWalk: (Int, JSONObject) -> Int = { score, _ -> score }

private fun transformTRaSHFieldToApi(fields: JSONObject, fieldKey: String): JSONObject {
    return JSONObject().put("name", fieldKey).put("value", fields[fieldKey])
}
