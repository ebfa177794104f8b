/*
 * Adds null-returning readers and a conditional writer to org.json objects, so callers can treat
 * absent, JSON null and mistyped fields alike as missing. Scalar readers first check that the key
 * exists and is not JSON null, then cast. List readers drop elements of the wrong type, and
 * objects() turns an array, or a null array, into a list of its object elements. A string
 * extension forwards filename sanitizing to the renamer engine.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.rename.AppRenamerEngineStatics
import org.json.JSONArray
import org.json.JSONObject

// ── JSONObject helper extensions ─────────────────────────────────────────────

fun String.sanitizedForFilename(): String = AppRenamerEngineStatics.sanitizedForFilename(this)

/**
 * A missing or null key yields null rather than a default, while a non-string value is still
 * turned into its string form by optString.
 */
fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

/**
 * Any Number is accepted and truncated, so 3.9 becomes 3, while the string "3" gives null because
 * it is not a Number.
 */
fun JSONObject.optIntOrNull(key: String): Int? =
    (if (has(key) && !isNull(key)) opt(key) else null)?.let {
        when (it) {
            is Number -> it.toInt()
            else -> null
        }
    }

fun JSONObject.optLongOrNull(key: String): Long? =
    (if (has(key) && !isNull(key)) opt(key) else null)?.let {
        when (it) {
            is Number -> it.toLong()
            else -> null
        }
    }

fun JSONObject.optDoubleOrNull(key: String): Double? =
    (if (has(key) && !isNull(key)) opt(key) else null)?.let {
        when (it) {
            is Number -> it.toDouble()
            else -> null
        }
    }

/**
 * Only a real JSON boolean passes the cast, so the string "true" yields null.
 */
fun JSONObject.optBoolOrNull(key: String): Boolean? =
    if (has(key) && !isNull(key)) opt(key) as? Boolean else null

/**
 * A missing or non-array key gives null, and non-numeric elements are skipped, so [1, "x", 2]
 * gives [1, 2].
 */
fun JSONObject.optIntListOrNull(key: String): List<Int>? {
    val arr = optJSONArray(key) ?: return null
    return (0 until arr.length()).mapNotNull { i ->
        (arr.opt(i) as? Number)?.toInt()
    }
}

fun JSONObject.optStringListOrNull(key: String): List<String>? {
    val arr = optJSONArray(key) ?: return null
    return (0 until arr.length()).mapNotNull { i ->
        arr.opt(i) as? String
    }
}

/**
 * Returns the receiver so calls can be chained, and a null value leaves any existing entry for the
 * key untouched.
 */
fun JSONObject.putIfNotNull(key: String, value: Any?): JSONObject {
    if (value != null) put(key, value)
    return this
}

/**
 * Non-object elements are dropped, and a null receiver gives an empty list rather than null.
 */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { this.optJSONObject(it) }
