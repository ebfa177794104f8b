package ai.zallavel.core.media.jellyfin

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed readers over `JSONObject`: unlike `optString` and friends, a field of the wrong type reads as null here
 * instead of being coerced.
 */

internal fun JSONObject.str(key: String): String? = opt(key) as? String

/** Null when absent, null, not a number, out of Int's range, or not a whole number — `1.5` must not read as `1`. */
@Suppress("MagicNumber") // Int's bounds: the value must survive the toInt() narrowing below
internal fun JSONObject.int(key: String): Int? = when (val v = opt(key)) {
    is Int -> v
    is Long -> v.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
    is Number -> v.toDouble()
        .takeIf { it == kotlin.math.floor(it) && it in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() }
        ?.toInt()
    else -> null
}

/**
 * Unlike int, fractions are truncated: 1.5 reads as 1.
 */
internal fun JSONObject.long(key: String): Long? = (opt(key) as? Number)?.toLong()

/**
 * Any number type widens, so an integer field like 3 reads as 3.0.
 */
internal fun JSONObject.double(key: String): Double? = (opt(key) as? Number)?.toDouble()

/**
 * Only a JSON boolean counts; the string "true" reads as null.
 */
internal fun JSONObject.bool(key: String): Boolean? = opt(key) as? Boolean

internal fun JSONObject.obj(key: String): JSONObject? = opt(key) as? JSONObject

internal fun JSONObject.arr(key: String): JSONArray? = opt(key) as? JSONArray

/** All-or-null by element: a single non-object element makes the whole result null. */
internal fun JSONArray.objects(): List<JSONObject>? =
    List(length()) { opt(it) as? JSONObject ?: return null }

/**
 * All-or-null like objects(): one non-string element, including a number, makes the whole list
 * null.
 */
internal fun JSONArray.strings(): List<String>? =
    List(length()) { opt(it) as? String ?: return null }

/** Absent stays null; present-but-wrongly-shaped likewise null. */
internal fun JSONObject.objects(key: String): List<JSONObject>? = arr(key)?.objects()

internal fun JSONObject.strings(key: String): List<String>? = arr(key)?.strings()

/**
 * Malformed text yields null instead of throwing, so callers cannot tell it from other null
 * results.
 */
internal fun parseObject(text: String): JSONObject? = runCatching { JSONObject(text) }.getOrNull()

internal fun parseArray(text: String): JSONArray? = runCatching { JSONArray(text) }.getOrNull()

/** The same readers in call form, `str(row, "Id")`, for the files written that way. */
@JvmName("strOf")
internal fun str(json: JSONObject, key: String): String? = json.str(key)
@JvmName("intOf")
internal fun int(json: JSONObject, key: String): Int? = json.int(key)
@JvmName("longOf")
internal fun long(json: JSONObject, key: String): Long? = json.long(key)
@JvmName("doubleOf")
internal fun double(json: JSONObject, key: String): Double? = json.double(key)
@JvmName("boolOf")
internal fun bool(json: JSONObject, key: String): Boolean? = json.bool(key)
@JvmName("objOf")
internal fun obj(json: JSONObject, key: String): JSONObject? = json.obj(key)

/** Rethrows this when it is a cancellation, so catch-all handlers don't swallow it. */
internal fun Throwable.rethrowIfCancelled() {
    // Coroutine cancellation is a subclass of this type, so it is caught here as well.
    if (this is CancellationException) throw this
}

/** Call form of [Throwable.rethrowIfCancelled], as most catch blocks here write it. */
@JvmName("rethrowIfCancelledOf")
internal fun rethrowIfCancelled(error: Throwable) = error.rethrowIfCancelled()

/** The message, or `toString()` when there is none. */
internal val Throwable.described: String
    get() = message ?: toString()
