package ai.zallavel.core.rename

import org.json.JSONArray
import org.json.JSONObject

/**
 * Recursive snake\_case → lowerCamelCase key conversion for decoded `JSONObject`
 * trees: `top_level_path` → `topLevelPath`.
 */
object SnakeCase {

    /** Rewrites every key of [json] (and of all nested objects/arrays) to camelCase. */
    fun convertKeys(json: JSONObject): JSONObject {
        val converted = JSONObject()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Keys are visited in the source object's order; if two keys convert to the same name,
            // the later one overwrites the earlier.
            converted.put(convert(key), convertValue(json.get(key)))
        }
        return converted
    }

    /**
     * Scalars, including JSONObject.NULL, are returned as they are; only objects and arrays are
     * rebuilt.
     */
    private fun convertValue(value: Any): Any = when (value) {
        is JSONObject -> convertKeys(value)
        is JSONArray -> JSONArray().also { target ->
            for (i in 0 until value.length()) {
                target.put(convertValue(value.get(i)))
            }
        }
        else -> value
    }

    /** `top_level_path` → `topLevelPath`; keys with no underscore pass through. */
    fun convert(key: String): String {
        if (key.isEmpty()) return key
        // Preserve leading/trailing underscores and only touch the interior
        // snake_case segments.
        val start = key.indexOfFirst { it != '_' }
        if (start < 0) return key // all underscores
        val end = key.indexOfLast { it != '_' }
        val core = key.substring(start, end + 1)
        // Doubled underscores give empty parts, which convertWord leaves empty: "a__b" becomes
        // "aB".
        val parts = core.split('_')
        // A key with no interior underscore is returned unchanged, even if it has uppercase
        // letters.
        if (parts.size == 1) return key
        val head = parts.first().lowercase()
        val tail = parts.drop(1).joinToString("", transform = ::convertWord)
        // The outer underscores are put back as found: "_my_key_" becomes "_myKey_".
        return key.substring(0, start) + head + tail + key.substring(end + 1)
    }

    // Lowercases a trailing segment and capitalizes its first letter.
    private fun convertWord(word: String): String =
        word.lowercase().replaceFirstChar { it.uppercase() }
}
