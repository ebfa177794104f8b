/*
 * Holds one rename record and converts it to and from a JSONObject. The id and date pass through
 * SwiftCodable helpers when written. They are read back with UUID.fromString and SwiftCodable.date
 * applied to a double.
 */
package ai.zallavel.core.rename

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * A single entry of the local rename history. Gets a random UUID unless an
 * explicit id is passed.
 */
data class LocalRenameHistoryEntry(
    val id: UUID,
    val originalFileName: String,
    val renamedFileName: String,
    val mediaType: String,
    val date: Instant,
) {
    /**
     * Picks a new random UUID and defaults the date to the current instant, so each call makes a
     * distinct entry.
     */
    constructor(
        originalFileName: String,
        renamedFileName: String,
        mediaType: String,
        date: Instant = Instant.now(),
    ) : this(UUID.randomUUID(), originalFileName, renamedFileName, mediaType, date)

    /**
     * Uses the same five keys that fromJSON reads. fromJSON reads the date back with getDouble.
     */
    fun toJSON(): JSONObject =
        JSONObject()
            .put("id", SwiftCodable.uuidString(id))
            .put("originalFileName", originalFileName)
            .put("renamedFileName", renamedFileName)
            .put("mediaType", mediaType)
            .put("date", SwiftCodable.dateValue(date))

    companion object {
        /** Throws [org.json.JSONException] on a missing/mistyped field. */
        fun fromJSON(json: JSONObject): LocalRenameHistoryEntry =
            LocalRenameHistoryEntry(
                id = UUID.fromString(json.getString("id")),
                originalFileName = json.getString("originalFileName"),
                renamedFileName = json.getString("renamedFileName"),
                mediaType = json.getString("mediaType"),
                date = SwiftCodable.date(json.getDouble("date")),
            )
    }
}
