/*
 * Reads an integer list from an org.json object; @JvmName keeps the extension's JVM name apart
 * from the top-level function's.
 */
package ai.zallavel.core.tmdb

import org.json.JSONArray
import org.json.JSONObject

@JvmName("parseIntListOf")
internal fun JSONObject.parseIntList(key: String): List<Int>? = parseIntList(this, key)

internal fun parseIntList(json: JSONObject, key: String): List<Int>? {
    // A missing or non-array key yields null, but a single non-number element fails the whole
    // list.
    val arr = json.opt(key) as? JSONArray ?: return null
    return List(arr.length()) { index ->
        (arr.opt(index) as? Number)?.toInt()
            ?: throw TMDBDecodeException("Key '$key[$index]' is not a number")
    }
}
