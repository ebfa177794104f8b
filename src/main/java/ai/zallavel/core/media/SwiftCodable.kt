/*
 * Converts Instants to and from seconds counted from the Swift reference date, and reads optional
 * JSON fields so that both a missing key and a JSON null come back as Kotlin null.
 */
package ai.zallavel.core.media

import java.math.BigDecimal
import java.time.Instant
import java.util.Locale
import java.util.UUID

import org.json.JSONObject

/** Shared Swift-compatible wire helpers for dates and optional JSON fields. */
object SwiftCodable {
    private const val REFERENCE_DATE_OFFSET = 978_307_200.0

    fun encodeDate(instant: Instant): BigDecimal {
        // Uses millisecond precision: epoch millis 978_307_260_000 gives 978_307_260.0 −
        // 978_307_200.0 = 60.0.
        val seconds = instant.toEpochMilli() / 1000.0 - REFERENCE_DATE_OFFSET
        return BigDecimal.valueOf(seconds)
    }

    fun decodeDate(json: JSONObject, key: String): Instant? {
        if (!json.has(key) || json.isNull(key)) return null
        val seconds = json.optDouble(key)
        if (seconds.isNaN()) return null
        // Scales back to millis and truncates toward zero, so sub-millisecond fractions are
        // dropped.
        return Instant.ofEpochMilli(((seconds + REFERENCE_DATE_OFFSET) * 1_000).toLong())
    }

    fun newUuidString(): String = UUID.randomUUID().toString().uppercase(Locale.ROOT)

    fun optString(json: JSONObject, key: String): String? =
        if (json.has(key) && !json.isNull(key)) json.optString(key) else null

    /**
     * A non-numeric value, such as a string, yields null rather than being parsed, and a double is
     * truncated by toInt.
     */
    fun optInt(json: JSONObject, key: String): Int? =
        if (json.has(key) && !json.isNull(key)) (json.opt(key) as? Number)?.toInt() else null

    fun optBool(json: JSONObject, key: String): Boolean? =
        if (json.has(key) && !json.isNull(key)) json.opt(key) as? Boolean else null
}
