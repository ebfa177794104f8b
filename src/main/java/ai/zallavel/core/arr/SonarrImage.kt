/*
 * Maps one series image from a JSON object; each of its three nullable fields is read by key
 * through optStringOrNull.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

/** One image attached to a series. */
data class SonarrImage(
    val coverType: String?,
    val url: String?,
    val remoteUrl: String?,
) {
    companion object {
        fun fromJson(o: JSONObject) = SonarrImage(
            coverType = o.optStringOrNull("coverType"),
            url = o.optStringOrNull("url"),
            remoteUrl = o.optStringOrNull("remoteUrl"),
        )
    }
}
