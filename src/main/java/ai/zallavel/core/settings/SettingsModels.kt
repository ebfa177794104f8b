package ai.zallavel.core.settings

import java.util.UUID
import org.json.JSONObject

/** Generate a fresh uppercase UUID string. */
fun newId(): String = UUID.randomUUID().toString().uppercase()

/** The string array under [key], or an empty list when it is absent. */
fun JSONObject.strings(key: String): List<String> {
    // getString throws JSONException when an element is not a string, so one bad entry fails the
    // whole list rather than being skipped.
    val a = optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).map { a.getString(it) }
}

/** The string under [key], or null when it is JSON null or absent. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key)
