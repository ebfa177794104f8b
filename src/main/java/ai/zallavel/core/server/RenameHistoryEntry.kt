/*
 * Maps a rename history record to and from the server's JSON row format. toServerJson writes
 * snake_case columns, uppercases ids and stamps the upload time, and it writes no source or
 * destination path. fromServer reads a row back and returns null unless the id parses as a UUID
 * and the name, media type and date columns are present.
 */
package ai.zallavel.core.server

import java.util.UUID
import org.json.JSONObject

/**
 * Server-side rename history row.
 * Decoded defensively: rows with a missing or non-UUID id, or missing
 * required columns, are rejected.
 */
data class RenameHistoryEntry(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val originalFileName: String,
    val renamedFileName: String,
    val sourcePath: String,
    val destinationPath: String,
    val mediaType: String,
    val tmdbId: Int? = null,
    val watchlistItemId: String? = null,
    val dateProcessed: Double = nowEpochSeconds(),
    val fileSize: Long? = null,
    val success: Boolean = true,
    val errorMessage: String? = null,
) {
    /**
     * Optional fields are written only when non-null, so the server gets missing keys rather than
     * JSON nulls. last_modified is the encode time, not dateProcessed.
     */
    fun toServerJson(userId: String): JSONObject = JSONObject().apply {
        // Uppercased again because a caller may construct the entry with a lowercase id.
        put("id", id.uppercase())
        put("original_file_name", originalFileName)
        put("renamed_file_name", renamedFileName)
        put("media_type", mediaType)
        put("date_processed", dateProcessed)
        put("success", success)
        put("added_by_user_id", userId)
        put("last_modified", nowEpochSeconds())
        tmdbId?.let { put("tmdb_id", it) }
        watchlistItemId?.let { put("watchlist_item_id", it.uppercase()) }
        fileSize?.let { put("file_size", it) }
        errorMessage?.let { put("error_message", it) }
    }

    companion object {
        fun fromServer(dict: JSONObject): RenameHistoryEntry? {
            val id = Json.string(dict, "id") ?: return null
            // UUID.fromString throws on malformed text, and runCatching turns that into a rejected
            // row.
            if (runCatching { UUID.fromString(id) }.isFailure) return null
            val original = Json.string(dict, "original_file_name") ?: return null
            val renamed = Json.string(dict, "renamed_file_name") ?: return null
            val type = Json.string(dict, "media_type") ?: return null
            val date = Json.double(dict, "date_processed") ?: return null
            // success is read first as an integer, where only 1 means true, then as a boolean, and
            // defaults to true when neither is found.
            return RenameHistoryEntry(
                id = id.uppercase(),
                originalFileName = original,
                renamedFileName = renamed,
                sourcePath = "", // not on server schema
                destinationPath = "", // not on server schema
                mediaType = type,
                tmdbId = Json.int(dict, "tmdb_id"),
                watchlistItemId = Json.string(dict, "watchlist_item_id")?.let {
                    // A malformed watchlist id drops only that link, not the whole row.
                    if (runCatching { UUID.fromString(it) }.isSuccess) it.uppercase() else null
                },
                dateProcessed = date,
                fileSize = (dict.opt("file_size") as? Number)?.toLong(),
                success = Json.int(dict, "success")?.let { it == 1 } ?: Json.bool(dict, "success") ?: true,
                errorMessage = Json.string(dict, "error_message"),
            )
        }
    }
}
