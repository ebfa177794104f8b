package ai.zallavel.core.media.jellyfin

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed readers over `JSONObject`: unlike `optString` and friends, a field of the wrong type reads as null here
 * instead of being coerced.
 */

internal fun JSONObject.str(name: String): String? = opt(name) as? String

/** Null when absent, null, not a number, out of Int's range, or not a whole number — `1.5` must not read as `1`. */
@Suppress("MagicNumber") // Int's bounds: the value must survive the toInt() narrowing below
internal fun JSONObject.int_(name: String): Int? = when (val v = opt(name)) {
    is Int -> v
    is Long -> v.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
    is Number -> v.toDouble()
        .takeIf { it == kotlin.math.floor(it) && it in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() }
        ?.toInt()
    else -> null
}

/**
 * Unlike int_, fractions are truncated: 1.5 reads as 1.
 */
internal fun JSONObject.long_(name: String): Long? = (opt(name) as? Number)?.toLong()

/**
 * Any number type widens, so an integer field like 3 reads as 3.0.
 */
internal fun JSONObject.double_(name: String): Double? = (opt(name) as? Number)?.toDouble()

/**
 * Only a JSON boolean counts; the string "true" reads as null.
 */
internal fun JSONObject.bool(name: String): Boolean? = opt(name) as? Boolean

internal fun JSONObject.obj(name: String): JSONObject? = opt(name) as? JSONObject

internal fun JSONObject.arr(name: String): JSONArray? = opt(name) as? JSONArray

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
internal fun JSONObject.objects(name: String): List<JSONObject>? = arr(name)?.objects()

internal fun JSONObject.strings(name: String): List<String>? = arr(name)?.strings()

/**
 * Malformed text yields null instead of throwing, so callers cannot tell it from other null
 * results.
 */
internal fun parseObject(text: String): JSONObject? = runCatching { JSONObject(text) }.getOrNull()

internal fun parseArray(text: String): JSONArray? = runCatching { JSONArray(text) }.getOrNull()

/** Rethrows this when it is a cancellation, so catch-all handlers don't swallow it. */
internal fun Throwable.rethrowIfCancelled() {
    // Coroutine cancellation is a subclass of this type, so it is caught here as well.
    if (this is CancellationException) throw this
}

/** The message, or `toString()` when there is none. */
internal val Throwable.described: String
    get() = message ?: toString()
