package ai.zallavel.core.settings

import org.json.JSONArray
import org.json.JSONObject

/**
 * "Route these genres into that directory".
 *
 * @param genres genre names (e.g. "Animation").
 * @param targetDirectory absolute path of the target directory.
 * @param bookmarkData optional security-scope bookmark for [targetDirectory].
 */
data class GenreSortRule(
    val id: String = newId(),
    val genres: List<String> = emptyList(),
    val targetDirectory: String = "",
    val bookmarkData: String? = null,
) {
    /**
     * putOpt leaves out the key when bookmarkData is null, so the stored JSON has no entry rather
     * than a null value.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("genres", JSONArray(genres))
        .put("targetDirectory", targetDirectory)
        .putOpt("bookmarkData", bookmarkData)

    companion object {
        // A missing "id" throws, while a missing targetDirectory becomes an empty string and a
        // missing bookmark becomes null.
        fun fromJson(o: JSONObject): GenreSortRule = GenreSortRule(
            id = o.getString("id"),
            genres = o.strings("genres"),
            targetDirectory = o.optString("targetDirectory", ""),
            bookmarkData = o.optStringOrNull("bookmarkData"),
        )
    }
}
