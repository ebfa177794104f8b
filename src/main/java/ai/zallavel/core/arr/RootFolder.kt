/*
 * Holds a root folder read from a JSON object, where id and path are required and freeSpace may be
 * null.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

data class RootFolder(
    val id: Int,
    val path: String,
    val freeSpace: Long?,
) {
    companion object {
        fun fromJson(o: JSONObject) = RootFolder(
            id = o.getInt("id"),
            path = o.getString("path"),
            freeSpace = o.optLongOrNull("freeSpace"),
        )
    }
}
