/*
 * Models a TMDB TV show's detail record and builds it from a JSONObject. The companion's parse
 * maps snake_case keys onto the constructor. It hands episode groups, videos, credits and
 * orgo_ratings to their own parse functions, builds the simpler nested types inline, then stores
 * the full source text in rawJson. isLikelyAnime checks the parsed genres, origin countries,
 * language, networks and production companies against the companion's lowercase sets, returning at
 * the first rule that decides.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class TMDBTVDetails(
    val id: Int,
    val name: String,
    val overview: String?,
    val firstAirDate: String?,
    val posterPath: String?,
    val backdropPath: String?,
    val voteCount: Int?,
    val voteAverage: Double?,
    val status: String?,
    val originalLanguage: String?,
    val originCountry: List<String>?,
    val genres: List<Genre>?,
    val networks: List<Network>?,
    val productionCompanies: List<ProductionCompany>?,
    val seasons: List<Season>?,
    val episodeGroups: TMDBEpisodeGroupList?,
    val videos: VideosContainer?,
    val credits: CreditsContainer?,
    val externalIds: TVExternalIds?,
    val orgoRatings: ExternalRatings?
) {
    /**
     * Declared in the body, so it is not part of the generated equals, hashCode, toString or copy.
     * A copy() result starts again with an empty string, and only code in this module can assign
     * it.
     */
    var rawJson: String = ""
        internal set

    data class Genre(val id: Int?, val name: String?)
    data class Network(val id: Int?, val name: String?, val originCountry: String?)
    data class ProductionCompany(val id: Int?, val name: String?, val originCountry: String?)
    data class Season(
        val airDate: String?,
        val episodeCount: Int?,
        val id: Int?,
        val name: String?,
        val overview: String?,
        val posterPath: String?,
        val seasonNumber: Int?
    )
    data class TVExternalIds(
        val imdbId: String?,
        val tvdbId: Int?,
        val freebaseMid: String?,
        val freebaseId: String?,
        val tvrageId: Int?,
        val wikidataId: String?,
        val facebookId: String?,
        val instagramId: String?,
        val twitterId: String?
    )

    // Heuristic: requires the animation genre, then looks at origin, networks and studios.
    fun isLikelyAnime(): Boolean {
        /**
         * Names are lowercased and nulls dropped so every later match ignores case; a null genre
         * list counts as empty.
         */
        val genreNames = (genres ?: emptyList()).mapNotNull { it.name?.lowercase() }.toSet()
        val hasAnimation = "animation" in genreNames
        /**
         * Both genres together decide at once; without animation no later rule can give true.
         */
        if ("anime" in genreNames && hasAnimation) return true
        if (!hasAnimation) return false

        val origins = (originCountry ?: emptyList()).map { it.lowercase() }.toSet()
        val lang = (originalLanguage ?: "").lowercase()
        /**
         * Every listed origin must be in the set, so ["jp","us"] fails while ["jp","kr"] passes.
         * An empty origin list falls back to the language, and a null language becomes an empty
         * string that matches none.
         */
        val originIsAnime = if (origins.isNotEmpty()) ANIME_ORIGIN_COUNTRIES.containsAll(origins) else lang in ANIME_LANGUAGES
        if (originIsAnime) return true

        val nwNames = (networks ?: emptyList()).mapNotNull { it.name?.lowercase() }
        /**
         * Substring match, so a network named "Tokyo MX2" counts via "tokyo mx".
         */
        if (nwNames.any { nw -> ANIME_NETWORK_NAMES.any { a -> a in nw } }) return true

        val nwCountries = (networks ?: emptyList()).mapNotNull { it.originCountry?.lowercase() }.toSet()
        /**
         * The name match and the "jp" country may come from different networks in the list.
         */
        if (nwNames.any { nw -> JP_BROADCAST_NETWORK_NAMES.any { j -> j in nw } } && "jp" in nwCountries) return true

        val companyCountries = (productionCompanies ?: emptyList()).mapNotNull { it.originCountry?.lowercase() }.toSet()
        val companyIsJP = companyCountries.any { it in ANIME_ORIGIN_COUNTRIES }
        /**
         * Earlier returns leave originIsAnime false here, so this holds only when the origin list
         * and the language are both empty and some company comes from jp, cn or kr.
         */
        return companyIsJP && !(origins.isNotEmpty() && !originIsAnime)
            && !(lang.isNotEmpty() && lang !in ANIME_LANGUAGES)
    }

    companion object {
        /**
         * Shared by the origin check and the production company check.
         */
        val ANIME_ORIGIN_COUNTRIES = setOf("jp", "cn", "kr")
        private val ANIME_LANGUAGES = setOf("ja", "zh", "ko")
        val ANIME_NETWORK_NAMES = setOf(
            "crunchyroll", "funimation", "at-x", "tokyo mx", "animax", "animeism",
            "aniplex", "anime network", "hidive", "noitamina"
        )
        val JP_BROADCAST_NETWORK_NAMES = setOf(
            "tbs", "mbs", "tv tokyo", "tv asahi", "fuji tv", "nippon tv", "nhk",
            "nhk g", "bs11", "wowow", "abc tv", "ytv"
        )

        /**
         * Only id and name use the req helpers; every other key goes through an opt helper. A null
         * from optObj leaves that field null instead of calling the nested parser.
         */
        fun parse(json: JSONObject): TMDBTVDetails {
            val result = TMDBTVDetails(
                id = json.reqInt("id"),
                name = json.reqStr("name"),
                overview = json.optStr("overview"),
                firstAirDate = json.optStr("first_air_date"),
                posterPath = json.optStr("poster_path"),
                backdropPath = json.optStr("backdrop_path"),
                voteCount = json.optInt32("vote_count"),
                voteAverage = json.optDbl("vote_average"),
                status = json.optStr("status"),
                originalLanguage = json.optStr("original_language"),
                originCountry = json.optStrList("origin_country"),
                genres = json.optList("genres") { o ->
                    Genre(id = o.optInt32("id"), name = o.optStr("name"))
                },
                networks = json.optList("networks") { o ->
                    Network(
                        id = o.optInt32("id"), name = o.optStr("name"),
                        originCountry = o.optStr("origin_country")
                    )
                },
                productionCompanies = json.optList("production_companies") { o ->
                    ProductionCompany(
                        id = o.optInt32("id"), name = o.optStr("name"),
                        originCountry = o.optStr("origin_country")
                    )
                },
                seasons = json.optList("seasons") { o ->
                    Season(
                        airDate = o.optStr("air_date"),
                        episodeCount = o.optInt32("episode_count"),
                        id = o.optInt32("id"),
                        name = o.optStr("name"),
                        overview = o.optStr("overview"),
                        posterPath = o.optStr("poster_path"),
                        seasonNumber = o.optInt32("season_number")
                    )
                },
                episodeGroups = json.optObj("episode_groups")?.let { TMDBEpisodeGroupList.parse(it) },
                videos = json.optObj("videos")?.let { VideosContainer.parse(it) },
                credits = json.optObj("credits")?.let { CreditsContainer.parse(it) },
                externalIds = json.optObj("external_ids")?.let { o ->
                    TVExternalIds(
                        imdbId = o.optStr("imdb_id"),
                        tvdbId = o.optInt32("tvdb_id"),
                        freebaseMid = o.optStr("freebase_mid"),
                        freebaseId = o.optStr("freebase_id"),
                        tvrageId = o.optInt32("tvrage_id"),
                        wikidataId = o.optStr("wikidata_id"),
                        facebookId = o.optStr("facebook_id"),
                        instagramId = o.optStr("instagram_id"),
                        twitterId = o.optStr("twitter_id")
                    )
                },
                orgoRatings = json.optObj("orgo_ratings")?.let { ExternalRatings.parse(it) }
            )
            // Assigned after construction because rawJson is not a constructor parameter. It keeps
            // the whole input object as text, not just the keys read above.
            result.rawJson = json.toString()
            return result
        }
    }
}
