/*
 * Reads typed values from org.json objects by key, treating a missing key and an explicit JSON
 * null alike as absent. The optional accessors return null for absent keys but throw DecodingError
 * when a value is present with the wrong type; the require accessors also throw when the key is
 * absent. requireString builds on optionalString, so both share the same type check.
 */
package ai.zallavel.core.rename

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.floor

/**
 * Strict, key-presence JSON accessors that throw precise [DecodingError]s.
 */
object StrictJSON {
    /**
     * A missing or null key reaches the elvis and throws here; a present non-string value has
     * already thrown inside optionalString.
     */
    fun requireString(json: JSONObject, key: String): String = optionalString(json, key)
        ?: throw DecodingError("No value associated with key \"$key\".")

    fun optionalString(json: JSONObject, key: String): String? {
        if (!json.has(key) || json.isNull(key)) return null
        return json.get(key) as? String
            ?: throw DecodingError("Expected to decode String for key \"$key\".")
    }

    /** Swift `Int` decode from a JSON number; rejects fractions and values outside Int range. */
    fun requireInt(json: JSONObject, key: String): Int {
        if (!json.has(key) || json.isNull(key)) throw DecodingError("No value associated with key \"$key\".")
        val value = json.get(key)
        // Booleans and numeric strings such as "5" are rejected rather than coerced.
        if (value is Boolean || value !is Number) throw DecodingError("Expected to decode Int for key \"$key\".")
        val asDouble = value.toDouble()
        // Example: 3.0 passes and returns 3, 3.5 fails the floor test, and 3e10 exceeds
        // Int.MAX_VALUE. Checking the range before toInt stops the value from being silently
        // changed by the conversion.
        if (asDouble != floor(asDouble) || asDouble > Int.MAX_VALUE || asDouble < Int.MIN_VALUE) {
            throw DecodingError("Parsed JSON number <$value> does not fit in Int.")
        }
        return value.toInt()
    }

    fun requireBool(json: JSONObject, key: String): Boolean {
        if (!json.has(key) || json.isNull(key)) throw DecodingError("No value associated with key \"$key\".")
        return json.get(key) as? Boolean ?: throw DecodingError("Expected to decode Bool for key \"$key\".")
    }

    fun optionalObject(json: JSONObject, key: String): JSONObject? {
        if (!json.has(key) || json.isNull(key)) return null
        return json.get(key) as? JSONObject ?: throw DecodingError("Expected to decode Dictionary for key \"$key\".")
    }

    fun optionalArray(json: JSONObject, key: String): JSONArray? {
        if (!json.has(key) || json.isNull(key)) return null
        return json.get(key) as? JSONArray ?: throw DecodingError("Expected to decode Array for key \"$key\".")
    }

    /** Object at index; throws a decoding error otherwise. */
    fun objectAt(array: JSONArray, index: Int): JSONObject =
        array.opt(index) as? JSONObject ?: throw DecodingError("Expected to decode Dictionary at index $index.")
}
