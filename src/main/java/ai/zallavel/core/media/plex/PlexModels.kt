/*
 * Typed readers over parsed container maps return null when a value is missing or has another
 * type, and the path helpers delegate to PathRules.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.rename.PathRules
import java.math.BigDecimal

fun Map<String, Any?>.str(key: String): String? = this[key] as? String

fun Map<String, Any?>.int(key: String): Int? = intOf(this[key])

fun intOf(value: Any?): Int? = when (value) {
    is Int -> value
    is Long -> value.toInt()
    is Short -> value.toInt()
    is Double -> if (value % 1.0 == 0.0) value.toInt() else null
    is Float -> if (value % 1f == 0f) value.toInt() else null
    is BigDecimal -> runCatching { value.intValueExact() }.getOrNull()
    is Number -> value.toInt()
    else -> null
}

fun Map<String, Any?>.objects(key: String): List<Map<String, Any?>>? {
    val list = this[key] as? List<*> ?: return null
    // One non-map element rejects the whole list, while an empty list passes.
    if (list.any { it !is Map<*, *> }) return null
    @Suppress("UNCHECKED_CAST")
    return list as List<Map<String, Any?>>
}

fun lastPathComponent(path: String): String =
    PathRules.lastComponent(path)

fun deletingLastPathComponent(path: String): String =
    PathRules.parent(path)
