@file:JvmName("ActiveMediaServerKt")

package ai.zallavel.core.media

import org.json.JSONObject

/** Returns the string at [name], or null when it is missing, null or empty. */
fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name, "").ifEmpty { null }
