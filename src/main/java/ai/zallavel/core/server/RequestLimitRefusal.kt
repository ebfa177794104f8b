/*
 * Turns a 429 response whose JSON detail is tagged request_limit_reached into an exception that
 * carries a user-facing message. parse checks the status, the tag and both numeric fields in turn,
 * returning null at the first miss; message shows the reset instant as a short localized time in
 * the device's zone.
 */
package ai.zallavel.core.server

import ai.zallavel.core.net.HttpResponse
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.json.JSONObject

/** The server's `request_limit_reached` 429 body. `resetsAt` is epoch seconds. */
class RequestLimitRefusal(val limit: Int, val resetsAtEpochSeconds: Double) : Exception() {
    override val message: String
        get() {
            val noun = if (limit == 1) "request" else "requests"
            // Seconds become milliseconds with any fraction cut off, so a resetsAt of 1.5 becomes
            // 1500 ms.
            val formatted = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                .withLocale(Locale.getDefault())
                .format(Instant.ofEpochMilli((resetsAtEpochSeconds * 1000).toLong()).atZone(ZoneId.systemDefault()))
            return "You have used all $limit $noun for today. You can request again after $formatted."
        }

    companion object {
        /** The refusal when this 429 carries the tagged body, else `null`. */
        fun parse(response: HttpResponse): RequestLimitRefusal? {
            if (response.status != 429) return null
            val detail: JSONObject = response.body?.optJSONObject("detail") ?: return null
            if (detail.optString("code") != "request_limit_reached") return null
            // A missing or non-numeric value, including a number sent as a string, gives null
            // rather than a partial refusal.
            val limit = (detail.opt("limit") as? Number)?.toInt() ?: return null
            val resetsAt = (detail.opt("resets_at") as? Number)?.toDouble() ?: return null
            return RequestLimitRefusal(limit, resetsAt)
        }
    }
}
