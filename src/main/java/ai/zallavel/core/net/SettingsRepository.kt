package ai.zallavel.core.net

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** JSONObject.optInt has no "absent" signal, so an absent or null key maps to null here. */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE } else null

/** True when an entitlement reply names a plan, i.e. carries a non-empty "tier". */
internal fun entitlementNamesPlan(body: JSONObject?): Boolean =
    body?.optString("tier").orEmpty().isNotEmpty()

private const val MILLIS_PER_SECOND = 1_000.0

/** The server's send time of a response, parsed from an RFC 1123 Date header.
 *  Null or unparseable input gives null. */
internal fun serverDateMillis(header: String?): Long? = header?.let {
    // A parse failure on a malformed header becomes null instead of an exception, so callers only
    // have to handle a missing value.
    runCatching {
        // Trimming first lets a header with surrounding whitespace still parse.
        ZonedDateTime
            .parse(it.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
            .toInstant().toEpochMilli()
    }.getOrNull()
}
