package ai.zallavel.core.media

import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

/** Status + body bytes of an async response, with JSON convenience accessors. **/
class MediaHttpResponse(val status: Int, val headers: Headers, val bytes: ByteArray, val url: String) {
    /**
     * Only 2xx counts; redirects followed by OkHttp report their final status.
     */
    val isSuccess: Boolean get() = status in 200..299

    /** Body decoded as UTF-8. **/
    val text: String get() = String(bytes, Charsets.UTF_8)

    /**
     * Header lookup is case-insensitive and returns the last value when repeated.
     */
    fun header(name: String): String? = headers[name]

    /** The body parsed as a JSON object, or null. **/
    fun jsonObject(): JSONObject? = runCatching { JSONObject(text) }.getOrNull()

    /** The body parsed as a JSON array, or null. **/
    fun jsonArray(): JSONArray? = runCatching { JSONArray(text) }.getOrNull()
}
