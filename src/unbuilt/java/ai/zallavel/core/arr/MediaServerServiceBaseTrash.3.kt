package ai.zallavel.core.arr

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun customFormatSpecifications(current: List<JSONObject>, wanted: JSONArray): Boolean {
    // A wanted value that isn't an object list is treated as empty.
    val wantedList = asObjectList(wanted) ?: emptyList()
    // Both sides are compared in canonical form, so differences the canonical form removes don't
    // count as a mismatch.
    val currentCanonical = customFormatSpecificationsCanonical(current)
    val wantedCanonical = customFormatSpecificationsCanonical(wantedList)
    return currentCanonical == wantedCanonical
}
// ── Block custom format (Fallback: absolute low score) ────────────────────────
//
// Scores the custom format so low in each profile that a release carrying
// it can never reach the profile's minimum format score.
private suspend fun MediaServerServiceBase.blockCustomFormat(serverURL: String, apiKey: String, cfName: String, serviceName: String) {
    scoreCustomFormat(serverURL, apiKey, cfName, serviceName) { profile ->
        val minScore = asInt(profile.opt("minFormatScore")) ?: 0
        val items = asObjectList(profile.opt("formatItems")) ?: listOf()
        // Missing or non-integer scores are dropped by mapNotNull, so they add nothing to the sum.
        val positive = items.mapNotNull { asInt(it.opt("score")) }.filter { it > 0 }.sum()
        minScore - positive - 10000
    }
}
/**
 * Returns a score low enough that a release can't reach minFormatScore even with every positive
 * format matched. Example: min 50, positives 30 and 20 give 50 - 50 - 10000 = -10000.
 */
fun blockScore(profile: JSONObject): Int {
    val minScore = asInt(profile.opt("minFormatScore")) ?: 0
    val items = asObjectList(profile.opt("formatItems")) ?: emptyList()
    val positive = items.sumOf { formatItem ->
        val s = asInt(formatItem.opt("score")) ?: 0
        // Only positive scores count, since negative ones could only lower a release's total
        // further.
        if (s > 0) s else 0
    }
    return minScore - positive - 10000
}
// ── Language helpers ──────────────────────────────────────────────────────────
private fun languageDisplayName(code: String): String {
    val locale = Locale.forLanguageTag(code)
    val name = locale.getDisplayLanguage(Locale.getDefault())
    // An empty name or one equal to the bare language code means no display name was found, so the
    // uppercased code is used instead.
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
