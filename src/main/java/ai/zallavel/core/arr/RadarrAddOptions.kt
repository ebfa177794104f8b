package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * Radarr's "what to do once added" block, built from the one monitoring choice the app makes: a
 * monitored add is searched for at once ("searchForMovie") and monitors the movie itself
 * ("monitor": "movieOnly"); an unmonitored add neither searches nor monitors ("none"), so nothing
 * is grabbed behind the app's back.
 */
data class RadarrAddOptions(
    val monitored: Boolean = true,
) {
    /** Radarr's own keys; `monitored` has no key of its own there. */
    fun toJson(): JSONObject = JSONObject()
        .put("searchForMovie", monitored)
        .put("monitor", if (monitored) "movieOnly" else "none")

    companion object {
        /** Reads the block back: any "monitor" but "none" (or, without one, a search) counts as monitored. */
        fun fromJson(o: JSONObject): RadarrAddOptions {
            val monitor = o.optStringOrNull("monitor")
            return RadarrAddOptions(
                monitored = if (monitor != null) monitor != "none" else o.optBoolean("searchForMovie", true),
            )
        }
    }
}
