package ai.zallavel.core.rename

import org.json.JSONObject

/**
 * A key that is absent or holds JSON null both read as null; any other non-number value still
 * throws from getDouble.
 */
internal fun JSONObject.optionalDouble(key: String): Double? =
    if (!has(key) || isNull(key)) null else getDouble(key)

internal fun JSONObject.optionalString(key: String): String? =
    if (!has(key) || isNull(key)) null else getString(key)
