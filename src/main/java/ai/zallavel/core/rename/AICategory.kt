/*
 * Maps exact raw strings to categories; matching is case-sensitive, so "movie" matches no entry.
 */
package ai.zallavel.core.rename

import org.json.JSONException

enum class AICategory(val rawValue: String) {
    MOVIE("MOVIE"),
    SERIES("SERIES"),
    ANIME_SERIES("ANIME_SERIES"),
    ANIME_MOVIE("ANIME_MOVIE"),
    OVA("OVA"),
    SPECIAL("SPECIAL"),
    UNKNOWN("UNKNOWN");

    companion object {
        fun of(rawValue: String?): AICategory? = entries.firstOrNull { it.rawValue == rawValue }

        /**
         * Throwing JSONException makes an unknown category fail AINormalizationResult.parse rather
         * than become UNKNOWN.
         */
        fun decode(rawValue: String): AICategory =
            of(rawValue) ?: throw JSONException("Cannot initialize AICategory from invalid String value $rawValue")
    }
}
