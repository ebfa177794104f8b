/*
 * Holds a captured Plex watched scan and round-trips it through JSON. toJson writes the capture
 * time as PlacedItem reference seconds plus one array per item list, and fromJson reads it back,
 * returning null for the whole record if any field or item is missing or malformed.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.media.jellyfin.PlacedItem
import java.math.BigDecimal
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * A captured Plex watched scan (in-progress and played items), parked as JSON so it can
 * be finished later.
 */
data class PendingPlexCatchUp(
    val capturedAt: Instant,
    val inProgress: List<PlacedItem>,
    val played: List<PlacedItem>,
) {
    val isEmpty: Boolean get() = inProgress.isEmpty() && played.isEmpty()

    fun toJson(): JSONObject = JSONObject().apply {
        put("capturedAt", BigDecimal.valueOf(PlacedItem.toReferenceSeconds(capturedAt)))
        put("inProgress", JSONArray().apply { inProgress.forEach { put(it.toJson()) } })
        put("played", JSONArray().apply { played.forEach { put(it.toJson()) } })
    }

    companion object {
        fun fromJson(json: JSONObject): PendingPlexCatchUp? {
            // Any non-numeric or absent capturedAt makes the record unreadable rather than
            // defaulted.
            val capturedAt = json.opt("capturedAt") as? Number ?: return null
            val inProgress = json.fromJsonItems("inProgress") ?: return null
            val played = json.fromJsonItems("played") ?: return null
            return PendingPlexCatchUp(
                capturedAt = PlacedItem.fromReferenceSeconds(capturedAt.toDouble()),
                inProgress = inProgress,
                played = played,
            )
        }

        private fun JSONObject.fromJsonItems(key: String): List<PlacedItem>? {
            val array = opt(key) as? JSONArray ?: return null
            // Because map is inline, each return null leaves fromJsonItems itself, so one bad
            // element out of ten discards the whole list.
            return (0 until array.length()).map { i ->
                PlacedItem.fromJson(array.opt(i) as? JSONObject ?: return null) ?: return null
            }
        }
    }
}
