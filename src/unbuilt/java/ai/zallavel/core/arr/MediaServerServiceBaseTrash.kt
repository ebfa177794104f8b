package ai.zallavel.core.arr

import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

private const val TRASH_DOWNLOAD_CONCURRENCY = 8

const val BLOCK_FORMAT_MARGIN = 10_000

/**
 * Lenient JSON parse: a malformed body yields null instead of throwing.
 */
private fun parseJsonOrNull(body: String): Any? =
    runCatching { JSONTokener(body).nextValue() }.getOrNull()

/**
 * Unlike parseJsonOrNull, a malformed body throws the tokener's exception.
 */
private fun parseJsonOrThrow(body: String): Any = JSONTokener(body).nextValue()

/** The array's elements as objects, or null if [value] is no array or holds a non-object. */
private fun asObjectList(value: Any?): List<JSONObject>? {
    val array = value as? JSONArray ?: return null
    // A single non-object element discards the whole list; the non-local return exits
    // asObjectList, not just the lambda.
    return (0 until array.length()).map { array.opt(it) as? JSONObject ?: return null }
}

/** The array's elements as strings, or null if [value] is no array or holds a non-string. */
private fun asStringList(value: Any?): List<String>? {
    val array = value as? JSONArray ?: return null
    return (0 until array.length()).map { array.opt(it) as? String ?: return null }
}

/** Integer-valued JSON number; fractional values and out-of-range longs yield null. */
internal fun asInt(value: Any?): Int? = when (value) {
    is Int -> value
    is Long -> value.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
    is Number -> {
        val d = value.toDouble()
        // Whole doubles outside Int range saturate in toInt, e.g. 3.0e10 becomes Int.MAX_VALUE;
        // NaN fails the floor comparison and yields null.
        if (d == kotlin.math.floor(d) && !d.isInfinite()) d.toInt() else null
    }
    else -> null
}

/**
 * Any Number is accepted, so fractional and integral values both convert.
 */
private fun asDouble(value: Any?): Double? = (value as? Number)?.toDouble()

/** The value at [key], or [fallback] when the key is absent. */
private fun JSONObject.valueOr(key: String, fallback: Any): Any = if (has(key)) get(key) else fallback

/** Deep copy via a JSON round trip. */
internal fun JSONObject.copy(): JSONObject = JSONObject(toString())

private fun Throwable.described(): String = message ?: toString()

private fun isOk(status: Int): Boolean = status in 200..299

/** A GET with a `Timeout` tag and an optional Accept header. */
private fun publicRequest(url: HttpUrl, timeoutSeconds: Long, accept: String? = null): Request =
    Request.Builder().url(url).get().apply {
        // Without an accept value no Accept header is set, leaving the client default.
        accept?.let { header("Accept", it) }
    }.tag(MediaServerServiceBase.Timeout::class.java, MediaServerServiceBase.Timeout(timeoutSeconds)).build()

/** Run [body]; return its value, or [onError]'s result for any other exception. Cancellation is rethrown. */
private inline fun <T> guarded(onError: (Exception) -> T, body: () -> T): T =
    try {
        body()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(e)
    }

/** `send` a request, yielding null on an I/O failure. */
private suspend fun MediaServerServiceBase.sendOrNull(request: Request): ArrResponse? =
    try {
        send(request)
    } catch (e: IOException) {
        null
    }
