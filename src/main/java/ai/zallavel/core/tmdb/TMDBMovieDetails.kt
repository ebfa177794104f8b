/*
 * Turns a movie-details JSON object into this immutable data class, with small nested classes that
 * mirror the nested arrays and objects. The companion parse method builds every field through the
 * req- and opt-prefixed helpers. It hands videos, credits and orgo_ratings to those types' own
 * parse methods. After construction it stores the source JSON as text.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Strongly-typed TMDB movie details response.
 */
data class TMDBMovieDetails(
    val id: Int,
    val title: String,
    val originalTitle: String?,
    val overview: String?,
    val releaseDate: String?,
    val posterPath: String?,
    val backdropPath: String?,
    val voteCount: Int?,
    val voteAverage: Double?,
    val runtime: Int?,
    val status: String?,
    val imdbId: String?,
    val genres: List<Genre>?,
    val keywords: KeywordsContainer?,
    val productionCountries: List<Country>?,
    val belongsToCollection: CollectionRef?,
    val originalLanguage: String?,
    val releaseDates: ReleaseDatesContainer?,
    val videos: VideosContainer?,
    val credits: CreditsContainer?,
    val orgoRatings: ExternalRatings?
) {
    // Raw JSON this instance was parsed from
    var rawJson: String = ""
        /**
         * Only code in the same module can assign this. Because it is declared in the body rather
         * than the constructor, it is left out of equals, hashCode, toString and copy, and a
         * copied instance starts again with an empty string.
         */
        internal set

    /**
     * Each element of the genres array becomes one Genre, built from that element's name.
     */
    data class Genre(val name: String?)

    /**
     * Wraps the keywords array found inside the keywords object, so the outer container is null
     * when that object is absent.
     */
    data class KeywordsContainer(val keywords: List<Keyword>?)
    data class Keyword(val name: String?)

    /**
     * Holds the iso_3166_1 value of one production_countries entry.
     */
    data class Country(val iso31661: String?)

    data class CollectionRef(val id: Int?, val name: String?)

    /**
     * Release dates are nested twice: one result per country, each carrying its own list of
     * release dates.
     */
    data class ReleaseDatesContainer(val results: List<ReleaseDateResult>?)
    data class ReleaseDateResult(
        val iso31661: String?,
        val releaseDates: List<ReleaseDateInfo>?
    )
    /**
     * Only the certification is kept from each release-date entry.
     */
    data class ReleaseDateInfo(val certification: String?)

    companion object {
        /**
         * id comes from reqInt and title from reqStr, while every other field uses an opt-prefixed
         * helper.
         */
        fun parse(json: JSONObject): TMDBMovieDetails {
            val details = TMDBMovieDetails(
                id = reqInt(json, "id"),
                title = reqStr(json, "title"),
                originalTitle = optStr(json, "original_title"),
                overview = optStr(json, "overview"),
                releaseDate = optStr(json, "release_date"),
                posterPath = optStr(json, "poster_path"),
                backdropPath = optStr(json, "backdrop_path"),
                voteCount = optInt32(json, "vote_count"),
                voteAverage = optDbl(json, "vote_average"),
                runtime = optInt32(json, "runtime"),
                status = optStr(json, "status"),
                imdbId = optStr(json, "imdb_id"),
                genres = optList(json, "genres") { Genre(name = optStr(it, "name")) },
                keywords = optObj(json, "keywords")?.let { KeywordsContainer(optList(it, "keywords") { Keyword(name = optStr(it, "name")) }) },
                productionCountries = optList(json, "production_countries") { Country(iso31661 = optStr(it, "iso_3166_1")) },
                belongsToCollection = optObj(json, "belongs_to_collection")?.let {
                    // The collection reference is read only when a belongs_to_collection object
                    // was found.
                    CollectionRef(id = optInt32(it, "id"), name = optStr(it, "name"))
                },
                originalLanguage = optStr(json, "original_language"),
                releaseDates = optObj(json, "release_dates")?.let { releaseDatesJson ->
                    ReleaseDatesContainer(
                        results = optList(releaseDatesJson, "results") { resultJson ->
                            ReleaseDateResult(
                                iso31661 = optStr(resultJson, "iso_3166_1"),
                                releaseDates = optList(resultJson, "release_dates") { rdJson ->
                                    ReleaseDateInfo(certification = optStr(rdJson, "certification"))
                                }
                            )
                        }
                    )
                },
                videos = optObj(json, "videos")?.let { VideosContainer.parse(it) },
                credits = optObj(json, "credits")?.let { CreditsContainer.parse(it) },
                orgoRatings = optObj(json, "orgo_ratings")?.let { ExternalRatings.parse(it) }
            )
            // Re-serialized from the JSONObject, so this is the parsed object's text rather than
            // the original response bytes.
            details.rawJson = json.toString()
            return details
        }
    }
}
