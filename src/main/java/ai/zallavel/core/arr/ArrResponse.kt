package ai.zallavel.core.arr

import org.json.JSONArray
import org.json.JSONObject

/** One arr HTTP response: the status code and the raw body, parsed leniently on demand. */
class ArrResponse(val status: Int, val body: String) {
  /** True when [status] is a 2xx success. */
  val isSuccess: Boolean get() = status in 200..299

  /**
   * Any parse failure, including an empty or array body, yields null instead of throwing.
   */
  fun jsonObject(): JSONObject? = runCatching { JSONObject(body) }.getOrNull()

  /**
   * Null on a body that is not a JSON array, so callers treat a bad payload the same as an absent
   * one.
   */
  fun jsonArray(): JSONArray? = runCatching { JSONArray(body) }.getOrNull()
}
