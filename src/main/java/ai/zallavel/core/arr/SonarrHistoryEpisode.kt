/*
 * Parses a Sonarr history record's episode block from JSON and formats its season and episode as a
 * tag.
 */
package ai.zallavel.core.arr

import java.util.Locale

import org.json.JSONObject

/** Episode block of a history record. */
data class SonarrHistoryEpisode(
    val id: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String?,
) {
    /**
     * Pads each number to two digits, so season 3 episode 7 gives S03E07.
     */
    val tag: String get() = String.format(Locale.ROOT, "S%02dE%02d", seasonNumber, episodeNumber)

    companion object {
        // A missing or non-integer id, seasonNumber or episodeNumber makes getInt throw, so the
        // result is null.
        fun fromJson(o: JSONObject): SonarrHistoryEpisode? = runCatching {
            SonarrHistoryEpisode(
                id = o.getInt("id"),
                seasonNumber = o.getInt("seasonNumber"),
                episodeNumber = o.getInt("episodeNumber"),
                title = o.optStringOrNull("title"),
            )
        }.getOrNull()
    }
}
