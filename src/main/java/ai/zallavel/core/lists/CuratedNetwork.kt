/*
 * Builds a network record from a JSON object and drops any object that has no integer id.
 */
package ai.zallavel.core.lists

import org.json.JSONObject

data class CuratedNetwork(
    val id: Int,
    val name: String,
    val country: String?,
) {
    companion object {
        fun parse(o: JSONObject): CuratedNetwork? {
            val id = o.intOrNull("id") ?: return null
            // A null name becomes an empty string, while a null country stays null.
            return CuratedNetwork(id, o.str("name").orEmpty(), o.str("country"))
        }
    }
}
