/*
 * Fetches TMDB data through the app's server proxy and turns each JSON body into typed models.
 * Every public lookup builds a path under the proxy prefix and a query list, then passes both,
 * with a decode lambda, to request. request checks a shared server-ban deadline, serves detail
 * paths from an in-memory body cache, sends an authorized GET, and retries transport errors and
 * 429, 502 and 503 responses for up to three attempts. Failures surface as TMDBError values:
 * RequestFailed carries the status and DecodingFailed wraps parse errors. The ban deadline and the
 * body cache are the only state shared across calls, so one detected ban blocks all request-based
 * lookups for five minutes.
 */
package ai.zallavel.core.tmdb

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.plex.TmdbExternalIdLookup
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.encodedPathSegment
import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.delay
import org.json.JSONException
import org.json.JSONObject

/**
 * The ban deadline and the body cache belong to each instance, so separate instances do not see
 * each other's ban or cached bodies.
 */
class TMDBClient(
    private val transport: ServerTransport,
    private val appVersion: String,
) : TMDBClientProtocol, TmdbExternalIdLookup {

    /**
     * Holds the raw response text and the wall-clock millis it was stored at. Because the text is
     * kept rather than the decoded model, every cache hit is decoded again by the caller's lambda.
     */
    internal class CachedBody(val text: String, val storedAt: Long)

    /**
     * Keyed by the full path plus its encoded query, so the same id fetched with another language
     * or with the ratings flag gets its own entry. Access is guarded by synchronizing on the map
     * itself in cachedBody and storeBody.
     */
    private val bodyCache = HashMap<String, CachedBody>()
    /**
     * Epoch millis until which every request fails fast with a 403, or null when there is no ban.
     * It is volatile because suspend calls may resume on different threads. Reads and writes are
     * not otherwise synchronized.
     */
    @Volatile private var serverBanUntil: Long? = null

    private fun headers(): Map<String, String> {
        // Built on every send, so each retry attempt carries a fresh uppercase trace id.
        val traceId = java.util.UUID.randomUUID().toString().uppercase()
        return mapOf(
            "Accept" to "application/json",
            "User-Agent" to "OrgoAI/$appVersion",
            "X-Trace-Id" to traceId,
        )
    }

    private suspend fun <T> request(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        decode: (String) -> T,
    ): T {
        // While the deadline lies in the future, the call throws a 403 RequestFailed without
        // touching the network. Once the deadline has passed, it is cleared and the request
        // proceeds.
        serverBanUntil?.let { until ->
            if (System.currentTimeMillis() < until) {
                throw TMDBError.RequestFailed(HTTP_FORBIDDEN)
            } else {
                serverBanUntil = null
            }
        }

        // safePath is used only as the cache key and in log messages, while send receives the raw
        // path and query list separately. Example: search/movie with query the office gives
        // /v1/renamer/tmdb/search/movie?query=the%20office.
        val safePath = buildString {
            append(path)
            if (query.isNotEmpty()) {
                append("?")
                append(query.joinToString("&") { (k, v) ->
                    "${encode(k)}=${encode(v)}"
                })
            }
        }

        // Cacheability is judged from the path before the query is appended, so the regex end
        // anchor sees the last path segment.
        val cacheable = isCacheableDetailPath(path)
        if (cacheable) {
            // A cached body that no longer decodes is not removed. The call falls through to the
            // network, and a successful fetch overwrites the entry.
            cachedBody(safePath)?.let { cached ->
                decodeOrNull(cached, decode)?.let { return it }
            }
        }

        var lastError: Exception? = null
        // Attempts 0 and 1 may continue the loop. Attempt 2 is final, so every path through it
        // returns or throws.
        for (attempt in 0 until MAX_ATTEMPTS) {
            val response = try {
                send(path, query)
            } catch (e: CancellationException) {
                throw e
            } catch (e: TMDBError) {
                throw e
            } catch (e: Exception) {
                // Other transport exceptions are retried. On the final attempt the last one is
                // rethrown as it is, not wrapped.
                lastError = e
                if (attempt < MAX_ATTEMPTS - 1) continue
                lastError?.let { throw it }
                throw TMDBError.RequestFailed(-1)
            }

            try {
                // 429, 502 and 503 are retried with backoff on attempts 0 and 1. On the final
                // attempt the response falls through to the checks below and ends as a
                // RequestFailed carrying that status.
                if (response.status in RETRYABLE_STATUSES) {
                    // Only a numeric seconds value is used. An HTTP-date or a missing header gives
                    // null, and the exponential schedule applies instead.
                    val retryAfter = response.header("Retry-After")?.toDoubleOrNull()
                    // A server asking for more than 10 seconds ends the call at once, on any
                    // attempt, instead of suspending that long. Example: Retry-After 30 throws
                    // RequestFailed(429), while Retry-After 5 waits about 5 to 6.5 seconds.
                    if (retryAfter != null && retryAfter > MAX_RETRY_AFTER_SECONDS) {
                        throw TMDBError.RequestFailed(statusCode = response.status)
                    }
                    if (attempt < MAX_ATTEMPTS - 1) {
                        backOff(response.status, retryAfter, attempt)
                        continue
                    }
                }

                // 403 is not in the retryable set, so a ban body ends the call on the first
                // attempt. A 403 whose body lacks the exact ban shape goes through failure like
                // any other error.
                if (response.status == HTTP_FORBIDDEN && isServerBan(response.text)) {
                    AppLogger.error(
                        "TMDB server access restricted: TMDB Request Failed. Status: $HTTP_FORBIDDEN (server ban). Path: $safePath. Body: ${response.text}. Cooling down for ${SERVER_BAN_COOLDOWN_MS / MILLIS_PER_SECOND}s.",
                        OP_SERVER_BAN,
                    )
                    // Starts a five-minute cooldown that applies to every later request on this
                    // instance.
                    serverBanUntil = System.currentTimeMillis() + SERVER_BAN_COOLDOWN_MS
                    throw TMDBError.RequestFailed(statusCode = HTTP_FORBIDDEN)
                }

                // Any other non-success status, 404 included, is thrown without a retry.
                if (!response.isSuccess) {
                    throw failure(response.status, response.text, safePath)
                }

                // A success clears any ban deadline, including one set by a concurrent call while
                // this request was in flight.
                serverBanUntil = null
                // Decoding runs before storing, so a body that fails to decode never enters the
                // cache. DecodingFailed is a TMDBError and is rethrown without a retry. Other
                // exceptions from the decode lambda reach the generic catch and trigger another
                // attempt.
                val decoded = decodeLogged(response.text, safePath, decode)
                if (cacheable) storeBody(safePath, response.text)
                return decoded
            } catch (e: CancellationException) {
                throw e
            } catch (e: TMDBError) {
                throw e
            } catch (e: Exception) {
                lastError = e
                if (attempt < MAX_ATTEMPTS - 1) continue
                lastError?.let { throw it }
                throw TMDBError.RequestFailed(-1)
            }
        }

        throw lastError ?: TMDBError.RequestFailed(-1)
    }

    /**
     * Every call is a GET through the transport's authorized route, and the headers are rebuilt
     * for each call.
     */
    private suspend fun send(path: String, query: List<Pair<String, String>>): HttpResponse =
        transport.authorized("GET", path, query, label = "TMDB", headers = headers())

    private suspend fun backOff(status: Int, retryAfter: Double?, attempt: Int) {
        // Uses Retry-After when present, otherwise 1 s doubled per attempt, plus up to 30% random
        // jitter. Example: attempt 0 waits 1.0 to 1.3 s and attempt 1 waits 2.0 to 2.6 s. Attempt
        // 2 never backs off because it is the last.
        val base = retryAfter ?: (BASE_BACKOFF_SECONDS * 2.0.pow(attempt))
        val jitter = base * Random.nextDouble(0.0, MAX_JITTER_FRACTION)
        AppLogger.debug(
            "TMDB request retrying: TMDB retryable error ($status), retrying in ${"%.1f".format(base + jitter)}s (attempt ${attempt + 1})",
            OP_RETRY_BACKOFF,
        )
        // delay suspends without blocking the thread and throws if the coroutine is cancelled
        // during the wait.
        delay(((base + jitter) * MILLIS_PER_SECOND).toLong())
    }

    private fun failure(status: Int, body: String, safePath: String): TMDBError.RequestFailed {
        // A 404 under a season path is treated as an expected miss for seasons or episodes TMDB
        // lacks and is logged at debug. Other 404s go to warning, and every other status goes to
        // error with the body.
        if (status == HTTP_NOT_FOUND && safePath.contains("/season/")) {
            AppLogger.debug(
                "TMDB lookup: $HTTP_NOT_FOUND for a season or episode TMDB does not have. Path: $safePath."
            )
        } else if (status == HTTP_NOT_FOUND) {
            AppLogger.warning("TMDB lookup: $HTTP_NOT_FOUND. Path: $safePath.")
        } else {
            AppLogger.error("TMDB Request Failed. Status: $status. Path: $safePath. Body: $body")
        }
        // Copies an optional string detail from a JSON object body into the error. A non-JSON body
        // or a non-string detail yields null rather than a second exception.
        val detail = try {
            JSONObject(body).opt("detail") as? String
        } catch (_: JSONException) {
            null
        }
        return TMDBError.RequestFailed(statusCode = status, detail = detail)
    }

    /**
     * Both parse exception types are logged with the path and wrapped in DecodingFailed. Anything
     * else thrown by decode propagates unchanged.
     */
    private fun <T> decodeLogged(text: String, safePath: String, decode: (String) -> T): T {
        try {
            return decode(text)
        } catch (e: TMDBDecodeException) {
            AppLogger.error(
                "TMDB response decode failed: TMDB DECODING FAILED from Path $safePath. ${e.message}",
                OP_DECODE_ANALYSIS,
            )
            throw TMDBError.DecodingFailed(e)
        } catch (e: JSONException) {
            AppLogger.error(
                "TMDB response decode failed: TMDB DECODING FAILED from Path $safePath. ${e.message}",
                OP_DECODE_ANALYSIS,
            )
            throw TMDBError.DecodingFailed(e)
        }
    }

    /**
     * Quiet variant for cache hits: a parse failure returns null, so the caller fetches afresh.
     */
    private fun <T> decodeOrNull(text: String, decode: (String) -> T): T? = try {
        decode(text)
    } catch (_: TMDBDecodeException) {
        null
    } catch (_: JSONException) {
        null
    }

    /**
     * Expiry is lazy: an entry five minutes old or older is removed when read and reported as a
     * miss.
     */
    private fun cachedBody(key: String): String? {
        synchronized(bodyCache) {
            val hit = bodyCache[key] ?: return null
            return if (System.currentTimeMillis() - hit.storedAt < (DETAIL_CACHE_TTL_MS)) hit.text
            else {
                bodyCache.remove(key)
                null
            }
        }
    }

    /**
     * Once the map grows past 300 entries, the oldest quarter by storedAt is dropped. Example: the
     * 301st insert sorts all 301 and removes 301 / 4 = 75, leaving 226. The new entry is the
     * newest, so it always survives.
     */
    private fun storeBody(key: String, text: String) {
        synchronized(bodyCache) {
            bodyCache[key] = CachedBody(text, System.currentTimeMillis())
            if (bodyCache.size > DETAIL_CACHE_LIMIT) {
                bodyCache.entries.sortedBy { it.value.storedAt }
                    .take(bodyCache.size / EVICT_FRACTION)
                    .forEach { bodyCache.remove(it.key) }
            }
        }
    }

    override suspend fun searchMovie(query: String, year: String?): List<TMDBSearchResult> {
        // The query is folded by TMDBText before sending. The local shadows the parameter, so the
        // raw text is not used below.
        val query = TMDBText.foldedForTMDBQuery(query)
        val years = mutableListOf("query" to query)
        // The year filter is added only when non-empty. The movie endpoint names it year, while
        // the TV endpoint below uses first_air_date_year.
        if (!year.isNullOrEmpty()) years += "year" to year
        val response = request("$PREFIX/search/movie", years) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBMovie.Companion::parse,
            )
        }
        // Null results become an empty list. A missing vote count becomes 0, and the display year
        // is taken from the release date by yearPrefix.
        return response.results?.map {
            TMDBSearchResult(
                it.id, it.title, yearPrefix(it.releaseDate), it.posterPath,
                overview = it.overview,
                voteCount = it.voteCount ?: 0, kind = TMDBMediaKind.MOVIE,
                originalLanguage = it.originalLanguage, releaseDate = it.releaseDate,
            )
        } ?: emptyList()
    }

    override suspend fun searchSeries(query: String, year: String?): List<TMDBSearchResult> {
        val query = TMDBText.foldedForTMDBQuery(query)
        val years = mutableListOf("query" to query)
        if (!year.isNullOrEmpty()) years += "first_air_date_year" to year
        val response = request("$PREFIX/search/tv", years) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBTVSearchResult.Companion::parse,
            )
        }
        return response.results?.map {
            TMDBSearchResult(
                it.id, it.name, yearPrefix(it.firstAirDate), it.posterPath,
                overview = it.overview,
                voteCount = it.voteCount ?: 0, kind = TMDBMediaKind.SERIES,
                originalLanguage = it.originalLanguage, releaseDate = it.firstAirDate,
            )
        } ?: emptyList()
    }

    override suspend fun searchMulti(query: String): List<TMDBSearchResult> {
        val query = TMDBText.foldedForTMDBQuery(query)
        val response = request("$PREFIX/search/multi", listOf("query" to query)) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBMultiSearchResult.Companion::parse,
            )
        }
        // Drops entries whose media type is neither movie nor tv, as well as movie hits without a
        // title and tv hits without a name.
        return response.results?.mapNotNull { r ->
            when (r.mediaType) {
                "movie" -> r.title?.let { title ->
                    TMDBSearchResult(
                        r.id, title, yearPrefix(r.releaseDate), r.posterPath,
                        overview = r.overview,
                        voteCount = r.voteCount ?: 0, kind = TMDBMediaKind.MOVIE,
                        originalLanguage = r.originalLanguage, releaseDate = r.releaseDate,
                    )
                }
                "tv" -> r.name?.let { name ->
                    TMDBSearchResult(
                        r.id, name, yearPrefix(r.firstAirDate), r.posterPath,
                        overview = r.overview,
                        voteCount = r.voteCount ?: 0, kind = TMDBMediaKind.SERIES,
                        originalLanguage = r.originalLanguage, releaseDate = r.firstAirDate,
                    )
                }
                else -> null
            }
        } ?: emptyList()
    }

    override suspend fun searchPerson(query: String): List<TMDBPersonResult> {
        val query = TMDBText.foldedForTMDBQuery(query)
        val response = request("$PREFIX/search/person", listOf("query" to query)) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBPersonResult.Companion::parse,
            )
        }
        return response.results ?: emptyList()
    }

    override suspend fun movieDetails(id: Int): TMDBMovieDetails =
        movieDetails(id, withRatings = false)

    override suspend fun tvDetails(id: Int, language: String): TMDBTVDetails =
        tvDetails(id, language, withRatings = false)

    override suspend fun movieDetailsWithRatings(id: Int): TMDBMovieDetails =
        movieDetails(id, withRatings = true)

    override suspend fun tvDetailsWithRatings(id: Int, language: String): TMDBTVDetails =
        tvDetails(id, language, withRatings = true)

    /**
     * Fetches release dates, keywords, videos and credits in one English-language call. The
     * ratings flag adds orgo_ratings=1, which changes the cache key, so the two variants are
     * cached separately. The path /movie/{id} matches the cacheable pattern.
     */
    private suspend fun movieDetails(id: Int, withRatings: Boolean): TMDBMovieDetails {
        val years = mutableListOf(
            "language" to "en-US",
            "append_to_response" to "release_dates,keywords,videos,credits",
        )
        if (withRatings) years += "orgo_ratings" to "1"
        return request("$PREFIX/movie/$id", years) { TMDBMovieDetails.parse(parseObject(it)) }
    }

    /**
     * Same scheme as movieDetails, with a caller-chosen language and TV-specific appended
     * sections.
     */
    private suspend fun tvDetails(id: Int, language: String, withRatings: Boolean): TMDBTVDetails {
        val years = mutableListOf(
            "language" to language,
            "append_to_response" to "episode_groups,videos,credits,external_ids",
        )
        if (withRatings) years += "orgo_ratings" to "1"
        return request("$PREFIX/tv/$id", years) { TMDBTVDetails.parse(parseObject(it)) }
    }

    /**
     * The path ends in /alternative_titles, so the body is cached.
     */
    override suspend fun tvAlternativeTitles(seriesId: Int): TMDBAlternativeTitles =
        request("$PREFIX/tv/$seriesId/alternative_titles") {
            TMDBAlternativeTitles.parse(parseObject(it))
        }

    /**
     * Season paths end in /season/{n} and are cached. A 404 here is logged only at debug level.
     */
    override suspend fun seasonDetails(seriesId: Int, season: Int, language: String): TMDBSeasonDetails =
        request(
            "$PREFIX/tv/$seriesId/season/$season",
            listOf("language" to language),
        ) { TMDBSeasonDetails.parse(parseObject(it)) }

    /**
     * Episode paths end in /episode/{n}, which the cache pattern does not match, so every call
     * reaches the network.
     */
    override suspend fun episodeDetails(
        seriesId: Int,
        season: Int,
        episode: Int,
        language: String,
    ): TMDBEpisode =
        request(
            "$PREFIX/tv/$seriesId/season/$season/episode/$episode",
            listOf("language" to language),
        ) { TMDBEpisode.parse(parseObject(it)) }

    override suspend fun episodeGroups(seriesId: Int, language: String): TMDBEpisodeGroupList =
        request(
            "$PREFIX/tv/$seriesId/episode_groups",
            listOf("language" to language),
        ) { TMDBEpisodeGroupList.parse(parseObject(it)) }

    override suspend fun episodeGroupDetails(groupId: String, language: String): TMDBEpisodeGroupDetails =
        request(
            "$PREFIX/tv/episode_group/$groupId",
            listOf("language" to language),
        ) { TMDBEpisodeGroupDetails.parse(parseObject(it)) }

    override suspend fun movieGenres(): List<TMDBGenre> =
        request("$PREFIX/genre/movie/list") {
            TMDBGenreList.parse(parseObject(it))
        }.genres

    /**
     * Cached because the path ends with /external_ids.
     */
    override suspend fun tvExternalIds(seriesId: Int): TMDBExternalIds =
        request("$PREFIX/tv/$seriesId/external_ids") {
            TMDBExternalIds.parse(parseObject(it))
        }

    override suspend fun trending(mediaType: String, timeWindow: String): TMDBSearchResponse<TMDBTrendingResult> =
        request("$PREFIX/trending/$mediaType/$timeWindow") { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBTrendingResult.Companion::parse,
            )
        }

    override suspend fun discoverMovies(
        region: String?,
        watchProviders: String?,
        genres: String?,
        certificationLte: String?,
        page: Int?,
        originalLanguage: String?,
    ): TMDBSearchResponse<TMDBMovie> {
        // Base filters sort newest first, require at least 50 votes, and cap the release date at
        // today in UTC, which keeps unreleased titles out.
        val years = mutableListOf(
            "sort_by" to "primary_release_date.desc",
            "vote_count.gte" to MIN_DISCOVER_VOTES,
            "primary_release_date.lte" to todayDateString(),
        )
        // These filters are added whenever they are non-null, so an empty string is still sent.
        // Only genres is also skipped when empty.
        if (region != null) years += "region" to region
        if (watchProviders != null) years += "with_watch_providers" to watchProviders
        if (!genres.isNullOrEmpty()) years += "with_genres" to genres
        // The certification ceiling is always compared against the US rating system.
        if (certificationLte != null) {
            years += "certification_country" to "US"
            years += "certification.lte" to certificationLte
        }
        if (page != null) years += "page" to page.toString()
        if (originalLanguage != null) years += "with_original_language" to originalLanguage
        return request("$PREFIX/discover/movie", years) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBMovie.Companion::parse,
            )
        }
    }

    override suspend fun discoverTV(
        region: String?,
        watchProviders: String?,
        genres: String?,
        certificationLte: String?,
        page: Int?,
        originalLanguage: String?,
    ): TMDBSearchResponse<TMDBTVSearchResult> {
        val years = mutableListOf(
            "sort_by" to "first_air_date.desc",
            "vote_count.gte" to MIN_DISCOVER_VOTES,
            "first_air_date.lte" to todayDateString(),
        )
        if (region != null) years += "region" to region
        if (watchProviders != null) years += "with_watch_providers" to watchProviders
        if (!genres.isNullOrEmpty()) years += "with_genres" to genres
        if (page != null) years += "page" to page.toString()
        if (originalLanguage != null) years += "with_original_language" to originalLanguage
        return request("$PREFIX/discover/tv", years) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBTVSearchResult.Companion::parse,
            )
        }
    }

    override suspend fun nowPlaying(region: String?): TMDBSearchResponse<TMDBMovie> {
        // Without a region the query list is empty.
        val yearList = listOfNotNull(region?.let { "region" to it })
        return request("$PREFIX/movie/now_playing", yearList) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBMovie.Companion::parse,
            )
        }
    }

    override suspend fun onTheAir(): TMDBSearchResponse<TMDBTVSearchResult> =
        request("$PREFIX/tv/on_the_air") { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBTVSearchResult.Companion::parse,
            )
        }

    override suspend fun movieRecommendations(id: Int, page: Int?): TMDBSearchResponse<TMDBMovie> {
        val yearList = listOfNotNull(page?.let { "page" to it.toString() })
        return request("$PREFIX/movie/$id/recommendations", yearList) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBMovie.Companion::parse,
            )
        }
    }

    override suspend fun tvRecommendations(id: Int, page: Int?): TMDBSearchResponse<TMDBTVSearchResult> {
        val yearList = listOfNotNull(page?.let { "page" to it.toString() })
        return request("$PREFIX/tv/$id/recommendations", yearList) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBTVSearchResult.Companion::parse,
            )
        }
    }

    override suspend fun collectionDetails(id: Int): TMDBCollectionDetails =
        request("$PREFIX/collection/$id", listOf("language" to "en-US")) {
            TMDBCollectionDetails.parse(parseObject(it))
        }

    override suspend fun personCombinedCredits(personId: Int): PersonCombinedCredits =
        request("$PREFIX/person/$personId/combined_credits", listOf("language" to "en-US")) {
            PersonCombinedCredits.parse(parseObject(it))
        }

    override suspend fun personDetails(personId: Int): PersonDetails =
        request("$PREFIX/person/$personId", listOf("language" to "en-US", "append_to_response" to "external_ids")) {
            PersonDetails.parse(parseObject(it))
        }

    override suspend fun movieReviews(id: Int, page: Int?): TMDBSearchResponse<Review> {
        // listOfNotNull keeps the fixed language pair and drops the page pair when page is null.
        val yearList = listOfNotNull("language" to "en-US", page?.let { "page" to it.toString() })
        return request("$PREFIX/movie/$id/reviews", yearList) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                Review.Companion::parse,
            )
        }
    }

    override suspend fun tvReviews(id: Int, page: Int?): TMDBSearchResponse<Review> {
        val yearList = listOfNotNull("language" to "en-US", page?.let { "page" to it.toString() })
        return request("$PREFIX/tv/$id/reviews", yearList) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                Review.Companion::parse,
            )
        }
    }

    override suspend fun findByExternalId(externalId: String, source: String): FindByExternalIdResponse {
        // Blank ids and the dot segments . and .. are rejected with a local 400 before any
        // request, because they would alter the resolved path instead of naming an id.
        val segment = pathSegment(externalId) ?: throw TMDBError.RequestFailed(statusCode = HTTP_BAD_REQUEST)
        return request("$PREFIX/find/$segment", listOf("external_source" to source)) {
            FindByExternalIdResponse.parse(parseObject(it))
        }
    }

    /** The Plex watch history's look-up: the first movie or show TMDB finds for the id. */
    override suspend fun firstTmdbId(externalId: String, source: String): Int? =
        findByExternalId(externalId, source).getFirstTmdbId()

    override suspend fun titleImages(id: Int, isMovie: Boolean, includeLanguage: String): ImagesResponse {
        val kind = if (isMovie) "movie" else "tv"
        return request("$PREFIX/$kind/$id/images", listOf("include_image_language" to includeLanguage)) {
            ImagesResponse.parse(parseObject(it))
        }
    }

    override suspend fun externalRatings(imdbId: String): ExternalRatings {
        // The whole string must be tt followed by digits only. Example: tt0111161 passes, while
        // nm123 or tt12a fails with a local 400. The request uses a ratings path outside the TMDB
        // prefix and is never cached.
        if (!IMDB_ID.matches(imdbId)) throw TMDBError.RequestFailed(statusCode = HTTP_BAD_REQUEST)
        return request("/v1/ratings/$imdbId") { ExternalRatings.parse(parseObject(it)) }
    }

    suspend fun searchKeyword(query: String): List<TMDBKeyword> {
        val query = TMDBText.foldedForTMDBQuery(query)
        val response = request("$PREFIX/search/keyword", listOf("query" to query)) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBKeyword.Companion::parse,
            )
        }
        return response.results ?: emptyList()
    }

    suspend fun searchCompany(query: String): List<TMDBCompany> {
        val query = TMDBText.foldedForTMDBQuery(query)
        val response = request("$PREFIX/search/company", listOf("query" to query)) { s ->
            TMDBSearchResponse.parse(
                parseObject(s),
                TMDBCompany.Companion::parse,
            )
        }
        return response.results ?: emptyList()
    }

    suspend fun watchProviders(media: String, region: String): List<TMDBWatchProvider> {
        // Uppercased once and used for both the watch_region parameter and the priority lookup, so
        // lowercase input still finds its priority.
        val upper = region.uppercase()
        val providers = request(
            "$PREFIX/watch/providers/$media",
            listOf("watch_region" to upper, "language" to "en-US"),
        ) { s ->
            reqList(
                parseObject(s),
                "results",
                TMDBWatchProvider.Companion::parse,
            )
        }
        // Sorted by the region's display priority. Providers with no entry for that region go
        // last, and ties keep the server's order because the sort is stable.
        return providers.sortedBy { it.displayPriorities?.get(upper) ?: Int.MAX_VALUE }
    }

    suspend fun certifications(media: String): Map<String, List<TMDBCertification>> {
        val byCountry = request("$PREFIX/certification/$media/list") { s ->
            val object_ = parseObject(s)
            val certifications = optObj(object_, "certifications")
                ?: throw TMDBDecodeException("Key 'certifications' not found")
            // A LinkedHashMap keeps countries in the JSON key order. A missing certifications
            // object or a non-array country value raises TMDBDecodeException, which decodeLogged
            // turns into DecodingFailed.
            val result = LinkedHashMap<String, List<TMDBCertification>>()
            for (country in certifications.keys()) {
                val array = certifications.optJSONArray(country)
                    ?: throw TMDBDecodeException("Key 'certifications.$country' is not an array")
                result[country] = parseArray(array, country, TMDBCertification.Companion::parse)
            }
            result
        }
        // Each country's list is then sorted by its order field.
        return byCountry.mapValues { (_, list) -> list.sortedBy { it.order } }
    }

    /**
     * The body is a top-level JSON array rather than an object, hence parseArrayBody. Results are
     * sorted by English name, and countries below works the same way.
     */
    suspend fun languages(): List<TMDBLanguage> =
        request("$PREFIX/configuration/languages") { body ->
            parseArray(parseArrayBody(body), "languages", TMDBLanguage.Companion::parse)
        }.sortedBy { it.englishName }

    suspend fun countries(): List<TMDBCountry> =
        request("$PREFIX/configuration/countries") { body ->
            parseArray(parseArrayBody(body), "countries", TMDBCountry.Companion::parse)
        }.sortedBy { it.englishName }

    suspend fun genres(media: String): List<TMDBGenre> =
        request("$PREFIX/genre/$media/list", listOf("language" to "en-US")) {
            TMDBGenreList.parse(parseObject(it))
        }.genres

    /**
     * kind is placed into the path without encoding, e.g. keyword and 42 give
     * /v1/renamer/tmdb/keyword/42.
     */
    suspend fun namedEntity(kind: String, id: Int): TMDBNamedEntity =
        request("$PREFIX/$kind/$id") { TMDBNamedEntity.parse(parseObject(it)) }

    /** The display name of a keyword, company, person or network id (`kind` is its path). */
    suspend fun name(kind: String, id: Int): String = namedEntity(kind, id).name

    companion object {
        private const val PREFIX = "/v1/renamer/tmdb"
        private const val MAX_ATTEMPTS = 3
        private const val HTTP_BAD_REQUEST = 400
        private val IMDB_ID = Regex("tt\\d+")
        private const val HTTP_FORBIDDEN = 403
        private const val HTTP_NOT_FOUND = 404

        // Retried with backoff; a 403 server ban is handled separately.
        private val RETRYABLE_STATUSES = setOf(429, 502, 503)
        /**
         * 300,000 ms, the five-minute cooldown started when a ban is detected.
         */
        private const val SERVER_BAN_COOLDOWN_MS = 300_000L
        /**
         * Unlike its neighbours this constant is public. Any Retry-After value above it ends the
         * request instead of waiting.
         */
        const val MAX_RETRY_AFTER_SECONDS = 10.0
        private const val BASE_BACKOFF_SECONDS = 1.0
        private const val MAX_JITTER_FRACTION = 0.3
        private const val MILLIS_PER_SECOND = 1_000L
        private const val MIN_DISCOVER_VOTES = "50"

        /**
         * Cached bodies are served for five minutes after they are stored.
         */
        private const val DETAIL_CACHE_TTL_MS = 5 * 60 * 1_000L
        private const val DETAIL_CACHE_LIMIT = 300
        /**
         * Eviction starts once the cache holds more than DETAIL_CACHE_LIMIT entries and removes
         * size / 4 of them.
         */
        private const val EVICT_FRACTION = 4

        private const val OP_RETRY_BACKOFF = "TM.1"
        private const val OP_SERVER_BAN = "TM.2"
        private const val OP_DECODE_ANALYSIS = "TM.3"

        // Movie, series and season detail paths whose response bodies are cached.
        private val CACHEABLE_DETAIL = Regex("""/(tv|movie)/\d+(/season/\d+)?$""")

        /**
         * True for paths ending in /external_ids or /alternative_titles, or ending in /tv/{id},
         * /movie/{id} or /tv/{id}/season/{n}. Example: /tv/1399/season/2 is cacheable, while
         * /tv/1399/season/2/episode/3 and /movie/550/recommendations are not.
         */
        fun isCacheableDetailPath(path: String): Boolean =
            path.endsWith("/external_ids") ||
                path.endsWith("/alternative_titles") ||
                CACHEABLE_DETAIL.containsMatchIn(path)

        /**
         * Gives ISO yyyy-MM-dd for the current UTC date, so the cutoff does not depend on the
         * device time zone.
         */
        private fun todayDateString(): String = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString()

        /**
         * URLEncoder produces form encoding with + for spaces, which are swapped for %20. A
         * literal plus in the input has already become %2B, so it is unaffected.
         */
        private fun encode(value: String): String =
            java.net.URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

        // Rejects blank and dot segments, then encodes the value as a single path segment.
        internal fun pathSegment(value: String): String? =
            value.takeIf { it.isNotBlank() && it != "." && it != ".." }
                ?.let(::encodedPathSegment)

        fun isServerBan(body: String): Boolean {
            return try {
                val obj = JSONObject(body)
                // Only a JSON object with exactly one key, detail, equal to Forbidden counts as a
                // ban. Adding any second key, or a body that is not a JSON object, makes it an
                // ordinary 403.
                obj.length() == 1 && obj.optString("detail") == "Forbidden"
            } catch (_: JSONException) {
                false
            }
        }

    }
}
