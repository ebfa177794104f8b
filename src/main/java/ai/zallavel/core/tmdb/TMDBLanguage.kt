package ai.zallavel.core.tmdb

import org.json.JSONObject

/** TMDB language (ISO 639-1). */
data class TMDBLanguage(
    /** iso_639_1 — stable id ("de", "en"). */
    val iso6391: String,
    val englishName: String,
    /** name — optional. */
    val name: String?,
) {
    /**
     * The ISO code doubles as the identity, so two entries with the same code are the same
     * language.
     */
    val id: String get() = iso6391

    companion object {
        /**
         * Only name may be absent; iso_639_1 and english_name must be strings or parsing throws.
         */
        fun parse(json: JSONObject): TMDBLanguage = TMDBLanguage(
            json.reqStr("iso_639_1"),
            json.reqStr("english_name"),
            json.optStr("name"),
        )
    }
}
