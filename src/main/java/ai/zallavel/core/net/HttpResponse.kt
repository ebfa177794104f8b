/*
 * Holds one HTTP reply's status, parsed JSON body, raw text and headers.
 */
package ai.zallavel.core.net

import org.json.JSONObject

data class HttpResponse(
    val status: Int,
    val body: JSONObject?,
    val text: String = "",
    val headers: Map<String, String> = emptyMap(),
) {
    val isSuccess: Boolean get() = status in 200..299
    /**
     * Lowercases the name first, so it matches only headers stored under lowercase keys.
     */
    fun header(name: String): String? = headers[name.lowercase()]
}
