/*
 * Holds one rename history entry and converts it to and from a JSONObject. toJSON writes the keys
 * id, originalURL, newURL, date and an optional tmdbId, and fromJSON reads those same keys back,
 * so the names must match in both.
 */
package ai.zallavel.core.rename

import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * An entry in the rename history.
 */
data class RenameRecord(
    val id: java.util.UUID,
    val originalURL: File,
    val newURL: File,
    val date: Instant,
    val tmdbId: Int?,
) {
    /**
     * Each call makes a distinct record with a new random UUID, and the date defaults to the
     * current instant.
     */
    constructor(
        original: File,
        new: File,
        date: Instant = Instant.now(),
        tmdbId: Int? = null,
    ) : this(java.util.UUID.randomUUID(), original, new, date, tmdbId)

    fun toJSON(): JSONObject {
        val json = JSONObject()
            .put("id", SwiftCodable.uuidString(id))
            .put("originalURL", SwiftCodable.urlString(originalURL))
            .put("newURL", SwiftCodable.urlString(newURL))
            .put("date", SwiftCodable.dateValue(date))
        // A null tmdbId leaves the key out rather than writing a JSON null.
        if (tmdbId != null) json.put("tmdbId", tmdbId)
        return json
    }

    companion object {
        fun fromJSON(json: JSONObject): RenameRecord {
            val id = java.util.UUID.fromString(json.getString("id"))
            val originalPath = json.getString("originalURL")
            val newPath = json.getString("newURL")
            val date = SwiftCodable.date(json.getDouble("date"))
            // A missing key and an explicit JSON null both give a null tmdbId, while the getString
            // and getDouble calls above throw when their keys are absent.
            val tmdbId = if (json.has("tmdbId") && !json.isNull("tmdbId")) json.getInt("tmdbId") else null
            return RenameRecord(
                id,
                SwiftCodable.file(originalPath),
                SwiftCodable.file(newPath),
                date,
                tmdbId,
            )
        }
    }
}
