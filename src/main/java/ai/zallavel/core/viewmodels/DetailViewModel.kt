package ai.zallavel.core.viewmodels

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.tmdb.AnyReview
import ai.zallavel.core.tmdb.CastMember
import ai.zallavel.core.tmdb.CollectionPart
import ai.zallavel.core.tmdb.EpisodeLabel
import ai.zallavel.core.tmdb.ExternalRatings
import ai.zallavel.core.tmdb.Review
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBDetailCache
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBMovieDetails
import ai.zallavel.core.tmdb.TMDBTVDetails
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.core.tmdb.VideoResult
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Detail-screen state for one title: TMDB details, collection, reviews, external ratings and
 * the title logo.
 *
 * [load] and [loadMore] launch on [scope].
 */
class DetailViewModel(
    /** What was selected. */
    val source: DetailSource,
    private val tmdbClient: TMDBClientProtocol,
    private val scope: CoroutineScope,
    private val detailCache: TMDBDetailCache,
    private val titleLogoStore: TitleLogoStore,
    // Plex clearLogo lookup; without both, Plex is skipped.
    private val plexClearLogo: PlexClearLogoSource? = null,
    private val plexHttp: OkHttpClient? = null,
    /** Where TMDB logo artwork is fetched from; a setting so a local server can serve it. */
    private val tmdbLogoBase: String = TMDB_LOGO_BASE,
) {
    private val _movieDetails = MutableStateFlow<TMDBMovieDetails?>(null)
    val movieDetails: StateFlow<TMDBMovieDetails?> = _movieDetails.asStateFlow()
    private val _tvDetails = MutableStateFlow<TMDBTVDetails?>(null)
    val tvDetails: StateFlow<TMDBTVDetails?> = _tvDetails.asStateFlow()
    private val _collectionParts = MutableStateFlow<List<CollectionPart>>(emptyList())
    val collectionParts: StateFlow<List<CollectionPart>> = _collectionParts.asStateFlow()
    private val _collectionName = MutableStateFlow<String?>(null)
    val collectionName: StateFlow<String?> = _collectionName.asStateFlow()
    private val _reviews = MutableStateFlow<List<AnyReview>>(emptyList())
    val reviews: StateFlow<List<AnyReview>> = _reviews.asStateFlow()
    private val _hasMoreReviews = MutableStateFlow(false)
    val hasMoreReviews: StateFlow<Boolean> = _hasMoreReviews.asStateFlow()
    private val _isLoadingDetails = MutableStateFlow(false)
    val isLoadingDetails: StateFlow<Boolean> = _isLoadingDetails.asStateFlow()
    private val _detailsLoadFailure = MutableStateFlow<DetailsLoadFailure?>(null)
    val detailsLoadFailure: StateFlow<DetailsLoadFailure?> = _detailsLoadFailure.asStateFlow()
    private val _titleLogo = MutableStateFlow<TitleLogo?>(null)
    val titleLogo: StateFlow<TitleLogo?> = _titleLogo.asStateFlow()

    // IMDb/RT/MC ratings; null until known, and null for a title without any.
    // [externalRatingsSettled] turns true once the lookup is done.
    private val _externalRatings = MutableStateFlow<ExternalRatings?>(null)
    val externalRatings: StateFlow<ExternalRatings?> = _externalRatings.asStateFlow()
    private val _externalRatingsSettled = MutableStateFlow(false)
    val externalRatingsSettled: StateFlow<Boolean> = _externalRatingsSettled.asStateFlow()

    // True once the title logo lookup finished or the hold in [holdTitleForLogo] ran out.
    private val _titleLogoResolved = MutableStateFlow(false)
    val titleLogoResolved: StateFlow<Boolean> = _titleLogoResolved.asStateFlow()

    // Review paging state; only the derived [reviews] flow is observed.
    private var tmdbReviews: List<Review> = emptyList()
    private var tmdbReviewPage = 1
    private var tmdbHasMore = false
    private var isLoadingMoreReviews = false

    // Time from opening to the first TMDB and external ratings, logged once each.
    private val openedAtNanos: Long = System.nanoTime()
    /**
     * Example: 2_500_000_000 ns since open gives 2500 ms.
     */
    private val msSinceOpen: Long get() = (System.nanoTime() - openedAtNanos) / NANOS_PER_MS
    private var loggedTMDBShown = false
    private var loggedExternalShown = false

    // Setters that also log when ratings first appear.
    private fun setMovieDetails(value: TMDBMovieDetails) { _movieDetails.value = value; noteRatingsShown() }
    private fun setTVDetails(value: TMDBTVDetails) { _tvDetails.value = value; noteRatingsShown() }
    private fun setExternalRatings(value: ExternalRatings?) { _externalRatings.value = value; noteRatingsShown() }
    private fun noteRatingsShown() {
        // Each line is logged at most once per view model, the first time its rating becomes
        // present.
        if (!loggedTMDBShown && tmdbRating != null) {
            loggedTMDBShown = true
            AppLogger.info("Detail ratings: TMDB shown ${msSinceOpen} ms after open (${source.tmdbId})")
        }
        if (!loggedExternalShown && _externalRatings.value != null) {
            loggedExternalShown = true
            AppLogger.info("Detail ratings: IMDb/RT/MC shown ${msSinceOpen} ms after open (${source.tmdbId})")
        }
    }

    /** True while a details fetch has failed. Cleared by [loadDetails] on each fresh attempt. */
    val detailsLoadFailed: Boolean get() = _detailsLoadFailure.value !== null

    /** The average TMDB vote, whichever detail payload has landed. */
    val voteAverage: Double?
        get() = _movieDetails.value?.voteAverage ?: _tvDetails.value?.voteAverage

    /** The presentation date — an absent TMDB date falls back to the provider's own year. */
    val formattedDate: String?
        get() {
            val raw = _movieDetails.value?.releaseDate
                ?: _tvDetails.value?.firstAirDate
                ?: return source.provider.detailYear
            return TMDBText.formattedDisplayDate(raw)
        }

    /** Genre names, falling back to the provider's own. */
    val genres: List<String>
        get() {
            // A loaded payload without genres yields an empty list; the provider's genres are used
            // only before any payload lands.
            _movieDetails.value?.let { return it.genres?.mapNotNull { g -> g.name } ?: emptyList() }
            _tvDetails.value?.let { return it.genres?.mapNotNull { g -> g.name } ?: emptyList() }
            return source.provider.detailGenres
        }

    /** Comma-separated genres with display names applied; null when there are none. */
    val genreString: String?
        get() = genres.takeIf { it.isNotEmpty() }?.joinToString(", ") { GENRE_DISPLAY_NAMES[it] ?: it }

    /** The plain title plus the episode tag when the watchlist row has one. */
    val displayTitle: String
        get() = episodeTag?.let { "$plainTitle $it" } ?: plainTitle
    val isMovie: Boolean get() = source.provider.detailMediaKind == TMDBMediaKind.MOVIE
    val posterPath: String? get() = source.provider.detailPosterPath
    val runtimeString: String?
        get() {
            val mins = _movieDetails.value?.runtime ?: return null
            // A zero or negative runtime is treated as unknown and not shown.
            if (mins <= 0) return null
            return TMDBText.runtimeString(mins)
        }
    val seasonCountString: String?
        get() {
            _tvDetails.value ?: return null
            if (seasons.isEmpty()) return null
            return if (seasons.size == 1) "1 Season" else "${seasons.size} Seasons"
        }
    val tvStatus: String? get() = _tvDetails.value?.status
    val trailers: List<VideoResult>
        get() {
            val results = _movieDetails.value?.videos?.results
                ?: _tvDetails.value?.videos?.results
                ?: emptyList()
            // Only YouTube entries of type "Trailer" are kept; other video types and sites are
            // dropped.
            return results.filter { it.site == "YouTube" && it.type == "Trailer" }
        }
    // Duplicate credits for the same person are collapsed by id.
    val cast: List<CastMember>
        get() {
            val raw = _movieDetails.value?.credits?.cast
                ?: _tvDetails.value?.credits?.cast
                ?: emptyList()
            return raw.distinctBy { it.id }
        }
    // Specials (season 0) and unnumbered seasons are left out.
    val seasons: List<TMDBTVDetails.Season>
        get() = _tvDetails.value?.seasons?.filter { (it.seasonNumber ?: 0) > 0 } ?: emptyList()

    /** Prefers the detail payload's backdrop, falling back to the provider's own. */
    val backdropPath: String?
        get() = _movieDetails.value?.backdropPath
            ?: _tvDetails.value?.backdropPath
            ?: source.provider.detailBackdropPath

    val overview: String?
        get() = if (source.provider.detailMediaKind == TMDBMediaKind.MOVIE) {
            _movieDetails.value?.overview ?: source.provider.detailOverview
        } else {
            _tvDetails.value?.overview ?: source.provider.detailOverview
        }

    // Watchlist clean title, else the search result's title, else the source title.
    val plainTitle: String
        get() = source.watchlistItem?.cleanTitleForDisplay ?: source.searchResult?.title ?: source.title

    // "S3E1" from watchlist; absent for non-episode and poster-search rows.
    val episodeTag: String? get() = source.watchlistItem?.episodeTag?.let { EpisodeLabel.display(it) }

    /**
     * The hero keeps its space while loading, and before the first fetch has either landed or
     * failed.
     */
    val showsHero: Boolean
        get() = backdropPath != null || posterPath != null || _isLoadingDetails.value || (!hasDetails && !detailsLoadFailed)

    val imdbId: String?
        get() = _movieDetails.value?.imdbId ?: _tvDetails.value?.externalIds?.imdbId ?: source.watchlistItem?.imdbId

    /** Date, runtime, season count and status, whichever are present. */
    val metadataParts: List<MetadataPart>
        get() = listOfNotNull(
            formattedDate, runtimeString, seasonCountString, tvStatus
        ).map(::MetadataPart)

    /**
     * A zero average is not shown as a rating.
     */
    val tmdbRating: Double? get() = voteAverage?.takeIf { it > 0 }

    /** A TMDB rating is present, or non-empty external ratings are. */
    val hasRatings: Boolean get() = tmdbRating != null || _externalRatings.value?.isEmpty == false

    /** True while the ratings row should keep its height: ratings are shown or still pending. */
    val reservesRatingsRow: Boolean get() = hasRatings || ratingsPending

    /** True while ratings may still arrive: details are neither loaded nor failed yet, or an
     *  IMDb id exists and the external ratings lookup has not settled. */
    val ratingsPending: Boolean
        get() {
            // Before any payload lands, ratings stay pending until a details fetch has failed;
            // once details exist, only an IMDb id whose lookup has not settled keeps them pending.
            if (!hasDetails) return _detailsLoadFailure.value === null
            return imdbId != null && !_externalRatingsSettled.value
        }
    val hasDetails: Boolean get() = _movieDetails.value != null || _tvDetails.value != null

    fun load(): Job = scope.launch { loadDetails() }

    suspend fun loadDetails() {
        coroutineScope {
            val id = source.tmdbId
            val isMovie = source.provider.detailMediaKind == TMDBMediaKind.MOVIE
            // The title logo resolves in parallel with the details below.
            val titleLogoJob = async { loadTitleLogo(id, isMovie) }
            // Caps how long the title waits for the logo.
            val holdJob = async { holdTitleForLogo() }

            // Show cached details first; a fresh cache entry skips the network fetch below.
            if (isMovie) {
                detailCache.cachedMovieDetails(id = id)?.let { cached ->
                    takeRatings(cached.orgoRatings)
                    setMovieDetails(cached)
                    // The collection is fetched here only while the section is empty; the network
                    // path below reloads it regardless.
                    cached.belongsToCollection?.id
                        ?.takeIf { _collectionParts.value.isEmpty() }
                        ?.let { cid -> loadCollection(cid, currentMovieId = id) }
                }
            } else {
                detailCache.cachedTVDetails(id = id)?.let { cached ->
                    takeRatings(cached.orgoRatings)
                    setTVDetails(cached)
                }
            }

            // A stale or missing cache entry is refreshed from the network.
            val mediaKey = if (isMovie) "movie" else "tv"
            // A stale cache hit has already been shown above and is then replaced by the fetched
            // payload.
            val isFresh = detailCache.isFresh(mediaType = mediaKey, id = id)
            if (!isFresh) {
                // The spinner appears only when nothing is shown yet; cached details stay on
                // screen during a refresh.
                if (!hasDetails) _isLoadingDetails.value = true
                // Cleared before the attempt so ratingsPending and showsHero treat a retry as in
                // flight again.
                _detailsLoadFailure.value = null
                try {
                    if (isMovie) {
                        val details = tmdbClient.movieDetailsWithRatings(id = id)
                        takeRatings(details.orgoRatings)
                        setMovieDetails(details)
                        detailCache.cacheMovieDetails(details = details, id = id)
                        details.belongsToCollection?.id?.let { cid -> loadCollection(cid, currentMovieId = id) }
                    } else {
                        val details = tmdbClient.tvDetailsWithRatings(id = id, "en-US")
                        takeRatings(details.orgoRatings)
                        setTVDetails(details)
                        detailCache.cacheTVDetails(details = details, id = id)
                    }
                    _isLoadingDetails.value = false
                } catch (error: CancellationException) {
                    // Cancellation propagates without touching state.
                    throw error
                } catch (error: Exception) {
                    // A failure is only reported when no details (not even cached ones) are shown.
                    _isLoadingDetails.value = false
                    // With cached details on screen a failed refresh is silent: no failure state
                    // and no warning.
                    if (!hasDetails) {
                        _detailsLoadFailure.value = DetailsLoadFailure.of(error)
                        AppLogger.warning("TMDB details fetch failed for $mediaKey ID $id ('${source.title}'): ${error.message ?: error}")
                    }
                }
            }
            // External ratings load alongside the first page of reviews.
            coroutineScope {
                // The inner scope makes loadDetails wait for the ratings lookup as well as the
                // reviews; reviews loaded by an earlier run are not fetched again.
                launch { loadExternalRatings() }
                if (_reviews.value.isEmpty()) {
                    loadReviews(tmdbId = id, isMovie = isMovie)
                }
            }

            // Both awaits hold loadDetails open until the logo lookup ends and the hold delay runs
            // out, so a call never returns in under LOGO_HOLD_MS, even when everything is served
            // from cache.
            titleLogoJob.await()
            holdJob.await()
        }
    }

    /** External ratings for the IMDb id the TMDB payload (or the watchlist row) carries.
     *  Without an id the ratings settle empty; a failed lookup is only logged. */
    internal suspend fun loadExternalRatings() {
        try {
            // Already settled from a details payload.
            if (_externalRatingsSettled.value) return
            val id = imdbId ?: return
            try {
                val ratings = tmdbClient.externalRatings(imdbId = id)
                setExternalRatings(ratings.takeIf { !it.isEmpty })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLogger.debug("Ratings: none for $id ($error)")
            }
        } finally {
            // Settles in every outcome, including no IMDb id, a failed lookup and cancellation, so
            // ratingsPending cannot stay true once this returns.
            _externalRatingsSettled.value = true
        }
    }

    /** Applies ratings carried by a details payload and marks them settled; null leaves the
     *  external lookup to run. */
    private fun takeRatings(ratings: ExternalRatings?) {
        // A payload without ratings leaves the flag unsettled so loadExternalRatings still runs;
        // an empty set settles as null.
        ratings ?: return
        setExternalRatings(ratings.takeIf { !it.isEmpty })
        _externalRatingsSettled.value = true
    }

    /** Marks the title logo resolved after [LOGO_HOLD_MS] if the lookup has not finished first. */
    internal suspend fun holdTitleForLogo() {
        delay(LOGO_HOLD_MS)
        if (!_titleLogoResolved.value) _titleLogoResolved.value = true
    }

    /** Manual retry after a failed details fetch; reruns [loadDetails]. */
    suspend fun retryLoadDetails() {
        // A rerun reuses what earlier runs left: reviews and a loaded logo are not fetched again,
        // and details are refetched only when the cache is not fresh.
        loadDetails()
    }

    /** Resolves the title logo: an already loaded one, else the logo store, which on a miss
     *  asks TMDB artwork and then Plex clearLogo. Always marks [titleLogoResolved]. */
    internal suspend fun loadTitleLogo(tmdbId: Int, isMovie: Boolean) {
        // True when an earlier run already loaded a logo, such as before retryLoadDetails; the
        // store is not asked again.
        if (_titleLogo.value != null) {
            _titleLogoResolved.value = true
            return
        }
        try {
            val key = TitleLogoStore.key(tmdbId = tmdbId, isMovie = isMovie)
            _titleLogo.value = titleLogoStore.logo(key) {
                // Whether TMDB answered without offering any logo.
                var tmdbLogoAbsent = false
                try {
                    val images = tmdbClient.titleImages(id = tmdbId, isMovie = isMovie, "en,null")
                    val path = images.preferred?.filePath
                    val rendered = path
                        ?.let { titleLogoStore.download(tmdbLogoBase + it) }
                        ?.let(titleLogoStore::decode)
                    if (rendered != null) {
                        AppLogger.debug("Title logo: TMDB artwork for $key (${images.logos.size} logo(s) offered, drew $path)")
                        return@logo TitleLogoLookup.Found(rendered)
                    }
                    // Only a TMDB answer with no preferred logo counts as absent; a preferred logo
                    // that failed to download or decode, or a thrown request, leaves this false,
                    // so a Plex miss becomes Failed rather than Absent.
                    tmdbLogoAbsent = images.preferred == null
                    AppLogger.info("Title logo: none for $key (${images.logos.size} logo(s) offered, chosen path ${path ?: "none"})")
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    AppLogger.warning("Title logo: TMDB images failed for $key: ${error.message ?: error}")
                }
                // Plex is asked whenever TMDB yields no logo.
                when (val plex = plexClearLogo(tmdbId)) {
                    is TitleLogoLookup.Found -> plex
                    // Plex's miss is only a final absence when TMDB offered no logo either.
                    TitleLogoLookup.Absent -> if (tmdbLogoAbsent) TitleLogoLookup.Absent else TitleLogoLookup.Failed
                    // Plex's own transport failure rides along the same way.
                    TitleLogoLookup.Failed -> TitleLogoLookup.Failed
                }
            }
        } finally {
            // Marked resolved whether the lookup succeeded or threw.
            _titleLogoResolved.value = true
        }
    }

    /** Plex clearLogo lookup. Absent when Plex is not set up, the title is not in the library
     *  or has no clearLogo; Failed on network or parse errors, or when every clearLogo found
     *  could not be loaded. */
    private suspend fun plexClearLogo(tmdbId: Int): TitleLogoLookup {
        // Missing setup or a title not in the library is an absence; only a server that cannot be
        // resolved counts as a failure.
        val source = plexClearLogo ?: return TitleLogoLookup.Absent
        val http = plexHttp ?: return TitleLogoLookup.Absent
        val ratingKey = source.ratingKey(tmdbId) ?: return TitleLogoLookup.Absent
        val ensured = source.ensureServerResolved() ?: return TitleLogoLookup.Failed
        // The request paths begin with "/", so a trailing slash on the base would double it.
        val base = ensured.serverBase.removeSuffix("/")
        // newBuilder shares the connection pool and dispatcher of plexHttp and only adds the call
        // timeout.
        val client = http.newBuilder()
            .callTimeout(PLEX_TIMEOUT_S, TimeUnit.SECONDS)
            .build()

        // Plex authenticates these requests by the token query parameter.
        val metadata = fetch(client, "$base/library/metadata/$ratingKey?X-Plex-Token=${ensured.token}", "application/json")
            ?: return TitleLogoLookup.Failed
        val images: JSONArray = try {
            // A response without MediaContainer is malformed and counts as Failed; a missing
            // Metadata or Image list means no artwork and counts as Absent.
            val container = JSONObject(String(metadata, Charsets.UTF_8)).optJSONObject("MediaContainer")
                ?: return TitleLogoLookup.Failed
            container.optJSONArray("Metadata")?.optJSONObject(0)?.optJSONArray("Image")
                ?: return TitleLogoLookup.Absent
        } catch (_: JSONException) {
            return TitleLogoLookup.Failed
        }
        var opportunity = false
        var i = 0
        while (i < images.length()) {
            val image = images.optJSONObject(i)
            // isNull is true for a missing key or a JSON null, so entries without a URL are never
            // fetched.
            if (image != null && image.optString("type") == "clearLogo" && !image.isNull("url")) {
                // A clearLogo exists, so failing to load it is not an absence.
                opportunity = true
                var url = image.optString("url")
                // An image URL may already carry its own query, in which case the token is joined
                // with "&".
                val join = if ('?' in url) "&" else "?"
                url += "${join}X-Plex-Token=${ensured.token}"
                val data = fetch(client, "$base$url", "image/png,image/*")
                // One broken image must not hide a later intact one — try the next one.
                if (data != null) titleLogoStore.decode(data)?.let { return TitleLogoLookup.Found(it) }
            }
            i += 1
        }
        // A clearLogo that existed but could not be loaded is transient; none at all is an absence.
        return if (opportunity) TitleLogoLookup.Failed else TitleLogoLookup.Absent
    }

    /** One cancellable GET. Null on a malformed URL, a transport failure or a non-200 response. */
    private suspend fun fetch(client: OkHttpClient, url: String, accept: String): ByteArray? {
        val request = try {
            // OkHttp rejects an unparseable URL with IllegalArgumentException; it is reported like
            // any other failed fetch.
            Request.Builder().url(url).header("Accept", accept).build()
        } catch (_: IllegalArgumentException) {
            return null
        }
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call too.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Resumes only while still waiting; after cancellation the result is dropped.
                    if (continuation.isActive) continuation.resume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    val data = try {
                        // use closes the response and its body on every path.
                        response.use {
                            // Only status 200 yields data; other 2xx codes such as 204 give null.
                            if (it.code != HTTP_OK || !it.isSuccessful) null else it.body?.bytes()
                        }
                    } catch (_: IOException) {
                        null
                    }
                    if (continuation.isActive) continuation.resume(data)
                }
            })
        }
    }

    // First page of TMDB reviews.
    private suspend fun loadReviews(tmdbId: Int, isMovie: Boolean) {
        loadTMDBReviews(tmdbId = tmdbId, isMovie = isMovie, page = 1)
        publishReviews()
    }

    /** Loads the next page of reviews in [scope]. */
    fun loadMore(): Job = scope.launch { loadMoreReviews() }

    // Next page of TMDB reviews; a no-op while a page is loading or none remain.
    suspend fun loadMoreReviews() {
        // The flag keeps overlapping loadMore calls from requesting the same page twice.
        if (!_hasMoreReviews.value || isLoadingMoreReviews) return
        isLoadingMoreReviews = true
        try {
            val id = source.tmdbId
            val isMovie = source.provider.detailMediaKind == TMDBMediaKind.MOVIE
            if (tmdbHasMore) loadTMDBReviews(tmdbId = id, isMovie = isMovie, page = tmdbReviewPage + 1)
            // Published even when no TMDB page was fetched, so the observed flags match the paging
            // state.
            publishReviews()
        } finally {
            isLoadingMoreReviews = false
        }
    }

    private suspend fun loadTMDBReviews(tmdbId: Int, isMovie: Boolean, page: Int) {
        try {
            val response = if (isMovie) {
                tmdbClient.movieReviews(id = tmdbId, page = page)
            } else {
                tmdbClient.tvReviews(id = tmdbId, page = page)
            }
            val fetched = response.results ?: emptyList()
            // A response without totalPages is taken as a single page; page 2 of 3 leaves
            // tmdbHasMore true, and page 3 of 3 sets it false.
            val totalPages = response.totalPages ?: 1
            AppLogger.info("TMDB: received ${fetched.size} reviews for ${if (isMovie) "movie" else "show"} ID $tmdbId, page $page/$totalPages")
            // Page 1 replaces the list, so a rerun of loadReviews does not duplicate entries;
            // later pages append.
            tmdbReviews = if (page == 1) fetched else tmdbReviews + fetched
            tmdbReviewPage = page
            // A failed page fetch leaves page, list and flag unchanged, so the next loadMore asks
            // for the same page again.
            tmdbHasMore = page < totalPages
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogger.warning("TMDB: reviews fetch failed for ID $tmdbId: $error")
        }
    }

    private fun publishReviews() {
        _reviews.value = tmdbReviews.map(AnyReview::of)
        _hasMoreReviews.value = tmdbHasMore
    }

    // The other movies of the collection; a failed fetch leaves the section empty.
    private suspend fun loadCollection(id: Int, currentMovieId: Int) {
        val details = try {
            tmdbClient.collectionDetails(id = id)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return
        }
        try {
            _collectionParts.value = (details.parts ?: emptyList())
                .filter { it.id != currentMovieId }
                .sortedBy { it.releaseDate }
            _collectionName.value = details.name
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Malformed collection data leaves the section unchanged.
        }
    }

    data class MetadataPart(val text: String)

    private companion object {
        // Nanoseconds per millisecond for the time-to-ratings log.
        const val NANOS_PER_MS: Long = 1_000_000

        /** How long the title waits for the logo before it is shown without one. */
        const val LOGO_HOLD_MS: Long = 1_500

        // Call timeout for Plex requests.
        const val PLEX_TIMEOUT_S = 10L
        const val HTTP_OK = 200
        const val TMDB_LOGO_BASE = "https://image.tmdb.org/t/p/w500"

        // TMDB genre names shown under a different label.
        val GENRE_DISPLAY_NAMES = mapOf(
            "Soap" to "Soap Opera",
        )
    }
}
