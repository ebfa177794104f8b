/*
 * User-defined filename text with an id, stored as a two-key JSON object.
 */
package ai.zallavel.core.settings

import org.json.JSONObject

data class CustomFilenameToken(
    val id: String = newId(),
    val text: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("text", text)

    companion object {
        // Keeps the stored id rather than calling newId(); both keys are required.
        fun fromJson(o: JSONObject): CustomFilenameToken = CustomFilenameToken(
            id = o.getString("id"),
            text = o.getString("text"),
        )
    }
}
