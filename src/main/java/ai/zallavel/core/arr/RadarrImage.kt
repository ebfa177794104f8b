/*
 * Reads an image entry from JSON; every field goes through optStringOrNull, and fromJson has no
 * runCatching wrapper.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

data class RadarrImage(
    val coverType: String?,
    val url: String?,
    val remoteUrl: String?,
) {
    companion object {
        fun fromJson(o: JSONObject): RadarrImage = RadarrImage(
            coverType = o.optStringOrNull("coverType"),
            url = o.optStringOrNull("url"),
            remoteUrl = o.optStringOrNull("remoteUrl"),
        )
    }
}
