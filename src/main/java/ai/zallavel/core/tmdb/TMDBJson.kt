/*
 * Reads typed values out of org.json objects and arrays for TMDB parsing. The opt helpers return
 * null when a key is missing or holds another type, and the req helpers turn that null into a
 * TMDBDecodeException. The list helpers pass each array element to a parser supplied by the
 * caller, so one bad element fails the whole list. The two text parsers map JSONException to the
 * same exception.
 */
package ai.zallavel.core.tmdb

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// JSON parsing helpers for TMDB responses, built on org.json.

fun JSONObject.optStr(key: String): String? = this.opt(key) as? String

/**
 * Any Number is accepted and truncated, so 7.9 gives 7. A numeric string such as "7" gives null,
 * and so does JSON null, because it is stored as JSONObject.NULL.
 */
fun JSONObject.optInt32(key: String): Int? = (this.opt(key) as? Number)?.toInt()

fun JSONObject.optDbl(key: String): Double? = (this.opt(key) as? Number)?.toDouble()

fun JSONObject.optObj(key: String): JSONObject? = this.opt(key) as? JSONObject

fun JSONObject.reqStr(key: String): String =
    optStr(key) ?: throw TMDBDecodeException("Key '$key' not found or not a string")

fun JSONObject.reqInt(key: String): Int =
    optInt32(key) ?: throw TMDBDecodeException("Key '$key' not found or not a number")

fun JSONObject.optStrList(key: String): List<String>? {
    val array = this.opt(key) as? JSONArray ?: return null
    // A non-string element throws instead of being dropped, so the list keeps the array's length
    // and order.
    return (0 until array.length()).map { i ->
        array.get(i) as? String
            ?: throw TMDBDecodeException("Key '$key' holds a non-string")
    }
}

fun <T> JSONObject.optList(key: String, parse: (JSONObject) -> T): List<T>? {
    val array = this.opt(key) as? JSONArray ?: return null
    return parseArray(array, key, parse)
}

fun <T> JSONObject.reqList(key: String, parse: (JSONObject) -> T): List<T> =
    optList(key, parse) ?: throw TMDBDecodeException("Key '$key' not found or not an array")

// Plain-function forms of the helpers above, for parsers that pass the object as an argument.
@JvmName("optStrOf") fun optStr(json: JSONObject, key: String): String? = json.optStr(key)
@JvmName("optInt32Of") fun optInt32(json: JSONObject, key: String): Int? = json.optInt32(key)
@JvmName("optDblOf") fun optDbl(json: JSONObject, key: String): Double? = json.optDbl(key)
@JvmName("optObjOf") fun optObj(json: JSONObject, key: String): JSONObject? = json.optObj(key)
@JvmName("reqStrOf") fun reqStr(json: JSONObject, key: String): String = json.reqStr(key)
@JvmName("reqIntOf") fun reqInt(json: JSONObject, key: String): Int = json.reqInt(key)
@JvmName("optListOf") fun <T> optList(json: JSONObject, key: String, parse: (JSONObject) -> T): List<T>? = json.optList(key, parse)
@JvmName("reqListOf") fun <T> reqList(json: JSONObject, key: String, parse: (JSONObject) -> T): List<T> = json.reqList(key, parse)

/**
 * The message names the failing index: if the third element under "genres" is not an object, the
 * key reads "genres[2]".
 */
fun <T> parseArray(array: JSONArray, key: String, parse: (JSONObject) -> T): List<T> =
    (0 until array.length()).map { i ->
        val element = array.opt(i) as? JSONObject
            ?: throw TMDBDecodeException("Key '$key[$i]' is not an object")
        parse(element)
    }

fun parseObject(text: String): JSONObject = try {
    JSONObject(text)
} catch (e: JSONException) {
    throw TMDBDecodeException("Data corrupted: ${e.message}")
}

fun parseArrayBody(text: String): JSONArray = try {
    JSONArray(text)
} catch (e: JSONException) {
    throw TMDBDecodeException("Data corrupted: ${e.message}")
}

/** Year prefix "yyyy" of a TMDB date field "yyyy-MM-dd". */
fun yearPrefix(date: String?): String? = date?.take(4)
