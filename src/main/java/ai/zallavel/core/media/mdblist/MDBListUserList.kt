/*
 * Represents one of a user's lists built from a JSON object; id and name are required, the other
 * fields are nullable and read through SwiftCodable helpers.
 */
package ai.zallavel.core.media.mdblist

import ai.zallavel.core.media.SwiftCodable
import org.json.JSONObject

// Equality and hashing are based on the list id only.
class MDBListUserList(
    val id: Int,
    val name: String,
    val mediatype: String?,
    val items: Int?,
    val likes: Int?,
    val slug: String?,
) {
    override fun equals(other: Any?): Boolean {
        if (other !is MDBListUserList) return false
        // Two lists with the same id but a different name or counts compare equal, so sets and map
        // keys keep only one of them.
        return other.id == id
    }

    /**
     * Returning the id keeps the hash consistent with equals.
     */
    override fun hashCode(): Int = id

    companion object {
        /**
         * Throws a JSONException when id or name is missing or can't be read as an int or string.
         */
        fun fromJson(json: JSONObject): MDBListUserList {
            return MDBListUserList(
                id = json.getInt("id"),
                name = json.getString("name"),
                mediatype = SwiftCodable.optString(json, "mediatype"),
                items = SwiftCodable.optInt(json, "items"),
                likes = SwiftCodable.optInt(json, "likes"),
                slug = SwiftCodable.optString(json, "slug"),
            )
        }
    }
}
