package ai.zallavel.core.arr

import org.json.JSONArray
import org.json.JSONObject

/**
 * One entry of an arr's status message list, read from its `title` and `messages` fields.
 *
 * @property title the warning's short headline.
 * @property messages the warning's detail lines.
 */
data class ArrStatusMessage(val title: String?, val messages: List<String>?) {
  companion object {
    fun fromJson(o: JSONObject): ArrStatusMessage =
      ArrStatusMessage(
        title = o.optStringOrNull("title"),
        messages = o.optStringListOrNull("messages"),
      )

    /**
     * A null array gives null rather than an empty list, keeping "absent" distinct from "no
     * messages".
     */
    fun listFromJson(a: JSONArray?): List<ArrStatusMessage>? = a?.objects()?.map(::fromJson)
  }
}
