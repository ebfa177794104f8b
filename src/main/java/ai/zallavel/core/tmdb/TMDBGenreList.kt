/*
 * Builds the genre list from the "genres" entry, each element parsed by TMDBGenre.parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBGenreList(val genres: List<TMDBGenre>) {
    companion object {
        fun parse(json: JSONObject) = TMDBGenreList(genres = reqList(json, "genres", TMDBGenre::parse))
    }
}
