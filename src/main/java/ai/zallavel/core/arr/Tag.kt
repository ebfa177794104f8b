/*
 * Holds a tag's id and label, parsed from JSON.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

data class Tag(val id: Int, val label: String) {
    companion object {
        /**
         * Both keys are required: getInt and getString throw JSONException when either key is
         * missing.
         */
        fun fromJson(o: JSONObject): Tag = Tag(
            id = o.getInt("id"),
            label = o.getString("label"),
        )
    }
}
