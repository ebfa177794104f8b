/*
 * Ties one recognized media type to a Plex library's id and name and a destination path, with an
 * optional bookmark. toJson stores the media type by its raw key, and fromJson resolves that key
 * back to the media type.
 */
package ai.zallavel.core.settings

import org.json.JSONObject

/** Maps a recognized media type to a Plex library + destination path. */
data class PlexDestinationMapping(
    val id: String = newId(),
    val mediaType: MediaType,
    val plexLibraryId: String,
    val plexLibraryName: String,
    val path: String,
    val bookmarkData: String? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("mediaType", mediaType.raw)
        .put("plexLibraryId", plexLibraryId)
        .put("plexLibraryName", plexLibraryName)
        .put("path", path)
        .putOpt("bookmarkData", bookmarkData)

    companion object {
        fun fromJson(o: JSONObject) = PlexDestinationMapping(
            id = o.getString("id"),
            mediaType = MediaType.of(o.getString("mediaType")) ?: throw IllegalStateException("media type"),
            plexLibraryId = o.getString("plexLibraryId"),
            plexLibraryName = o.getString("plexLibraryName"),
            path = o.getString("path"),
            bookmarkData = o.optStringOrNull("bookmarkData"),
        )
    }
}
