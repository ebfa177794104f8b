/*
 * Decides whether auto-request can be turned on for a media kind, from which of Radarr or Sonarr
 * the connection reports, and gives the user-facing reason when it can't. Also holds lenient
 * JSONObject readers that return null or skip entries instead of throwing on missing, null or
 * mistyped values.
 */
package ai.zallavel.core.lists

import ai.zallavel.core.server.CuratedArrConnection

import org.json.JSONObject

/** Whether auto-request is possible for [media], given the connected services. */
fun CuratedArrConnection.allowsAutoRequest(media: CuratedMediaType): Boolean = when (media) {
    CuratedMediaType.MOVIE -> radarr
    CuratedMediaType.TV -> sonarr
    // Either service is enough for the combined kind.
    CuratedMediaType.ALL -> radarr || sonarr
}

/** Why auto-request can't be turned on for [media], or null when it can. */
fun CuratedArrConnection.autoRequestUnavailableReason(media: CuratedMediaType): String? =
    if (allowsAutoRequest(media)) null else when (media) {
        CuratedMediaType.MOVIE -> "Connect Radarr in Settings on your PC to turn this on."
        CuratedMediaType.TV -> "Connect Sonarr in Settings on your PC to turn this on."
        CuratedMediaType.ALL -> "Connect Radarr or Sonarr in Settings on your PC to turn this on."
    }

// ---- Shared lenient JSON readers ----

internal fun JSONObject.str(key: String): String? = if (!has(key) || isNull(key)) null else opt(key) as? String

internal fun JSONObject.intOrNull(key: String): Int? {
    val v = if (!has(key) || isNull(key)) null else opt(key)
    // Fractional numbers count only when whole, e.g. 7.0 gives 7 but 7.5 gives null; a Long is
    // narrowed with toInt, which keeps only its low 32 bits.
    return when (v) {
        is Int -> v
        is Long -> v.toInt()
        is Number -> v.toDouble().takeIf { it % 1.0 == 0.0 }?.toInt()
        else -> null
    }
}

internal fun JSONObject.doubleOrNull(key: String): Double? =
    ((if (!has(key) || isNull(key)) null else opt(key)) as? Number)?.toDouble()

internal fun JSONObject.objOrNull(key: String): JSONObject? =
    if (!has(key) || isNull(key)) null else optJSONObject(key)

internal fun JSONObject.strs(key: String): List<String> {
    val a = optJSONArray(key) ?: return emptyList()
    // Non-string entries are dropped, so the list can be shorter than the array.
    return (0 until a.length()).mapNotNull { a.opt(it) as? String }
}

internal fun JSONObject.ints(key: String): List<Int> {
    val a = optJSONArray(key) ?: return emptyList()
    // Unlike intOrNull, fractions are truncated here, e.g. 7.9 becomes 7.
    return (0 until a.length()).mapNotNull { (a.opt(it) as? Number)?.toInt() }
}
