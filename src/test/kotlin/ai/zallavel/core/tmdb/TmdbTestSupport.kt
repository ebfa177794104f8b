/*
 * Builds a TMDB-ready test device and fills it with a fixed catalogue. TmdbDevice wires
 * CoreStartup to three local stubs (the backend, a TMDB image server and a feedback form server)
 * with in-memory stores and a probe that always reports connected. Its init loads Catalogue's
 * titles into the backend stub, and start signs the device in. close cancels the scope, shuts the
 * stubs and deletes the data folder. Catalogue's ids are shared with the tests so they can check
 * results against known titles.
 */
package ai.zallavel.core.tmdb

import ai.zallavel.core.network.NetworkPath
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.startup.CorePlatform
import ai.zallavel.core.startup.CoreSettings
import ai.zallavel.core.startup.CoreStartup
import ai.zallavel.core.startup.MemoryKeyValueStore
import ai.zallavel.core.startup.NoLoginItem
import ai.zallavel.core.startup.SilentNotifier
import ai.zallavel.core.startup.TestSealer
import ai.zallavel.core.startup.onLoopback
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.FeedbackFormStub
import ai.zallavel.stubs.TmdbImageStub
import ai.zallavel.stubs.tmdbCatalogue
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The library started through [CoreStartup] against the backend, TMDB image and feedback form
 * stand-ins, signed in once [start] has run. The TMDB catalogue holds [Catalogue]'s titles.
 */
class TmdbDevice(notifier: Notifier = SilentNotifier) : AutoCloseable {
    /**
     * Serves the backend API, including the TMDB proxy paths that tests make fail and that the
     * catalogue below is stored behind.
     */
    val backend = BackendStub()
    /**
     * Its logoBase is handed in as tmdbLogoBaseUrl, so image cache downloads land here and tests
     * can read requested.
     */
    val images = TmdbImageStub()
    val forms = FeedbackFormStub()
    /**
     * Keeps one MemoryKeyValueStore per store name, created on first request and reused
     * afterwards, so values stay visible for the device's lifetime.
     */
    val stores = ConcurrentHashMap<String, MemoryKeyValueStore>()
    /**
     * The TMDBDetails and TMDBImages caches live under this folder, and tests reopen them from it.
     */
    val dataFolder: File = Files.createTempDirectory("zallavel-tmdb").toFile()
    /**
     * With a SupervisorJob, a failing child does not cancel its siblings; close cancels the whole
     * scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val core = CoreStartup(
        CorePlatform(
            stores = { stores.getOrPut(it) { MemoryKeyValueStore() } },
            sealer = TestSealer,
            notifier = notifier,
            loginItem = NoLoginItem,
            dataFolder = dataFolder,
            networkProbe = { NetworkPath(isConnected = true, isExpensive = false) },
        ),
        CoreSettings(
            backendBaseUrl = backend.baseUrl, proxyKey = backend.proxyKey, appVersion = "test", networkPollMillis = 20,
            tmdbLogoBaseUrl = images.logoBase, feedbackFormsUrl = forms.baseUrl,
        ).onLoopback(),
        scope,
    )

    /**
     * Init blocks run after the property initialisers above them, so this runs once core is built
     * and before any test request.
     */
    init { Catalogue.fill(backend) }

    /**
     * Returns the device so a test can chain d.start().core.
     */
    suspend fun start(): TmdbDevice = apply { core.start() }

    override fun close() {
        // The core's coroutines are stopped first, then the servers are closed and the folder is
        // deleted.
        scope.cancel()
        backend.close(); images.close(); forms.close()
        dataFolder.deleteRecursively()
    }
}

/** A small TMDB catalogue in TMDB v3 shapes. */
object Catalogue {
    /**
     * These ids are the values stored under "id" in fill, and tests compare results against them.
     */
    const val AMELIE = 194
    const val HEAT = 949
    const val INSIDE = 1001
    const val SEVERANCE = 95396
    const val SEVERANCE_GROUP = "5f3a1c2b9d8e7f0012345678"

    fun fill(backend: BackendStub) {
        // The stub's catalogue maps are keyed by kind ("movie" or "tv") for genres, providers and
        // certifications, by "movie/<id>" for reviews and logos, and by IMDb id for ratings.
        val c = backend.tmdbCatalogue()
        // The movie genres are stored unsorted; the genre store test expects them sorted by name.
        c.genres["movie"] = JSONArray(listOf(genre(18, "Drama"), genre(35, "Comedy"), genre(80, "Crime")))
        c.genres["tv"] = JSONArray(listOf(genre(18, "Drama"), genre(10765, "Sci-Fi & Fantasy")))
        // Amélie carries the most fields: a runtime, the imdb_id used for ratings, a collection,
        // and credits naming Audrey Tautou.
        c.addMovie(JSONObject().put("id", AMELIE).put("title", "Amélie").put("original_title", "Le Fabuleux Destin d'Amélie Poulain")
            .put("release_date", "2001-04-25").put("poster_path", "/amelie.jpg").put("overview", "A shy waitress.")
            .put("vote_count", 11000).put("vote_average", 7.9).put("popularity", 40.0).put("original_language", "fr")
            .put("runtime", 122).put("imdb_id", "tt0211915").put("genres", JSONArray(listOf(genre(35, "Comedy"), genre(18, "Drama"))))
            .put("belongs_to_collection", JSONObject().put("id", 77).put("name", "Paris Films"))
            .put("credits", JSONObject().put("cast", JSONArray(listOf(JSONObject().put("id", 5).put("name", "Audrey Tautou").put("character", "Amélie").put("order", 0))))
                .put("crew", JSONArray())))
        // Inside Paris shares collection 77 with Amélie, so the collection holds two parts.
        c.addMovie(JSONObject().put("id", INSIDE).put("title", "Inside Paris").put("release_date", "2006-06-01")
            .put("vote_count", 300).put("vote_average", 6.4).put("popularity", 5.0).put("original_language", "fr")
            .put("genres", JSONArray(listOf(genre(18, "Drama")))).put("belongs_to_collection", JSONObject().put("id", 77).put("name", "Paris Films")))
        // Heat alone has genre 80, Crime.
        c.addMovie(JSONObject().put("id", HEAT).put("title", "Heat").put("release_date", "1995-12-15").put("vote_count", 7000)
            .put("vote_average", 7.9).put("popularity", 60.0).put("original_language", "en").put("imdb_id", "tt0113277")
            .put("genres", JSONArray(listOf(genre(80, "Crime"), genre(18, "Drama")))))
        // Severance declares one season with two episodes; addSeason below supplies those
        // episodes.
        c.addShow(JSONObject().put("id", SEVERANCE).put("name", "Severance").put("first_air_date", "2022-02-17").put("vote_count", 2500)
            .put("vote_average", 8.4).put("popularity", 90.0).put("original_language", "en").put("in_production", true)
            .put("genres", JSONArray(listOf(genre(18, "Drama"), genre(10765, "Sci-Fi & Fantasy"))))
            .put("seasons", JSONArray(listOf(JSONObject().put("id", 1).put("season_number", 1).put("episode_count", 2).put("name", "Season 1"))))
            .put("external_ids", JSONObject().put("imdb_id", "tt11280740").put("tvdb_id", 371980)))
        c.addSeason(SEVERANCE, JSONObject().put("id", 1).put("name", "Season 1").put("season_number", 1).put("air_date", "2022-02-17")
            .put("episodes", JSONArray(listOf(episode(1, "Good News About Hell", "2022-02-17"), episode(2, "Half Loop", "2022-02-18")))))
        // The group lists episode 2 before episode 1, so a test can tell that group order is kept.
        c.episodeGroups[SEVERANCE_GROUP] = JSONObject().put("id", SEVERANCE_GROUP).put("name", "Production order")
            .put("groups", JSONArray(listOf(JSONObject().put("name", "Block 1").put("order", 1)
                .put("episodes", JSONArray(listOf(episode(2, "Half Loop", "2022-02-18"), episode(1, "Good News About Hell", "2022-02-17")))))))
        c.people[5] = JSONObject().put("id", 5).put("name", "Audrey Tautou").put("known_for_department", "Acting")
        c.keywords[4565] = "dystopia"
        c.keywords[9882] = "space"
        c.companies[41077] = JSONObject().put("id", 41077).put("name", "A24").put("origin_country", "US")
        c.networks[49] = JSONObject().put("id", 49).put("name", "HBO").put("origin_country", "US")
        // Netflix has US priority 5, Prime has 1 and Elsewhere has none, which gives the order
        // Prime, Netflix, Elsewhere for the us region.
        c.providers["movie"] = JSONArray(listOf(
            JSONObject().put("provider_id", 8).put("provider_name", "Netflix").put("display_priorities", JSONObject().put("US", 5).put("GB", 1)),
            JSONObject().put("provider_id", 9).put("provider_name", "Prime").put("display_priorities", JSONObject().put("US", 1)),
            JSONObject().put("provider_id", 10).put("provider_name", "Elsewhere"),
        ))
        // R is listed before G with orders 4 and 1, so a sorted result shows that order is used.
        c.certifications["movie"] = JSONObject().put("US", JSONArray(listOf(
            JSONObject().put("certification", "R").put("meaning", "Restricted").put("order", 4),
            JSONObject().put("certification", "G").put("meaning", "General").put("order", 1),
        )))
        c.languages.put(JSONObject().put("iso_639_1", "fr").put("english_name", "French").put("name", "Français"))
        c.languages.put(JSONObject().put("iso_639_1", "de").put("english_name", "German").put("name", "Deutsch"))
        // Keyed by Amélie's imdb_id.
        c.ratings["tt0211915"] = JSONObject().put("imdb", 8.3).put("imdb_votes", 780000).put("rotten_tomatoes", 89).put("metacritic", 69)
        // 25 reviews, r1 to r25, so with 20 per page the second page holds 5.
        c.reviews["movie/$AMELIE"] = (1..25).map { n ->
            JSONObject().put("id", "r$n").put("author", "critic$n").put("content", "Review $n").put("created_at", "2020-01-01T00:00:00.000Z")
        }.toMutableList()
        // Both logos are English; the SVG has the higher vote, but the detail view skips vector
        // logos and draws the PNG.
        c.logos["movie/$AMELIE"] = mutableListOf(
            JSONObject().put("file_path", "/logo.svg").put("iso_639_1", "en").put("vote_average", 9.0),
            JSONObject().put("file_path", "/logo.png").put("iso_639_1", "en").put("vote_average", 5.0),
        )
    }

    private fun genre(id: Int, name: String) = JSONObject().put("id", id).put("name", name)
    /**
     * Episode ids are 100 plus the episode number; every episode is in season 1 with a 55-minute
     * runtime.
     */
    private fun episode(n: Int, name: String, date: String) = JSONObject().put("id", 100 + n).put("name", name)
        .put("episode_number", n).put("season_number", 1).put("air_date", date).put("runtime", 55)
}
