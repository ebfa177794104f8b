/*
 * Builds a CoreStartup wired to local stub servers for the backend, Radarr, Sonarr, Plex and
 * MDBList, with in-memory stores, a temporary data folder and a network probe that always reports
 * a connected path. The init block adds root folders, writes both Arr connections into the
 * settings store as JSON and saves each stub's API key under that connection's id, so the polling
 * services reach the stubs exactly as configured. Tests call started or plexConnected when they
 * need a session, and seed items that sit in both an Arr stub and the watchlist. close cancels the
 * scope, shuts every stub and deletes the folder.
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerSync
import ai.zallavel.core.media.PlexConfig
import ai.zallavel.core.network.NetworkPath
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.startup.CorePlatform
import ai.zallavel.core.startup.CoreSettings
import ai.zallavel.core.startup.CoreStartup
import ai.zallavel.core.startup.MemoryKeyValueStore
import ai.zallavel.core.startup.NoLoginItem
import ai.zallavel.core.startup.SilentNotifier
import ai.zallavel.core.startup.TestSealer
import ai.zallavel.core.startup.onLoopback
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.MDBListStub
import ai.zallavel.stubs.PlexStub
import ai.zallavel.stubs.RadarrStub
import ai.zallavel.stubs.SonarrStub
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The library started through the start against the stand-ins (backend, Radarr, Sonarr, Plex,
 * MDBList), with both Arr connections configured the way the settings screen stores them.
 */
class PollingRig : AutoCloseable {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; close cancels
     * the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val backend = BackendStub()
    val radarrStub = RadarrStub()
    val sonarrStub = SonarrStub()
    val plex = PlexStub()
    val mdblist = MDBListStub()
    /**
     * One store per name, made on first request and handed back afterwards, so each name keeps its
     * data for the rig's lifetime.
     */
    private val stores = ConcurrentHashMap<String, MemoryKeyValueStore>()
    /**
     * A fresh temporary folder per rig; close deletes it recursively.
     */
    private val dataFolder = Files.createTempDirectory("polling-rig").toFile()
    /**
     * networkPollMillis is 20, a short value that keeps the tests from waiting long.
     */
    val core = CoreStartup(
        CorePlatform(
            stores = { stores.getOrPut(it) { MemoryKeyValueStore() } },
            sealer = TestSealer,
            notifier = SilentNotifier,
            loginItem = NoLoginItem,
            dataFolder = dataFolder,
            networkProbe = { NetworkPath(isConnected = true, isExpensive = false) },
        ),
        CoreSettings(
            backendBaseUrl = backend.baseUrl, proxyKey = backend.proxyKey, appVersion = "test", networkPollMillis = 20,
            plexTvBaseUrl = plex.baseUrl, mdblistBaseUrl = mdblist.baseUrl,
        ).onLoopback(),
        scope,
    )
    /**
     * A getter, so it reads core.statusPolling on every access.
     */
    val polling: StatusPollingService get() = core.statusPolling
    val watchlist get() = polling.watchlistService

    /**
     * The profile id comes from the one the stub has just registered, so the connection points at
     * a profile the server has.
     */
    val radarr = RadarrConnection(
        name = "Radarr", serverURL = radarrStub.url, isConnected = true,
        defaultQualityProfileId = radarrStub.addQualityProfile("HD-1080p"), defaultRootPath = "/movies",
    )
    /**
     * searchOnAdd is false, so adding a series does not start a search; tests decide when searches
     * happen.
     */
    val sonarr = SonarrConnection(
        name = "Sonarr", serverURL = sonarrStub.url, isConnected = true,
        defaultQualityProfileId = sonarrStub.addQualityProfile("HD-1080p"), defaultRootPath = "/tv",
        searchOnAdd = false,
    )

    /**
     * The keys are saved under radarr.id and sonarr.id, so they must belong to the same connection
     * objects that were written to settings.
     */
    init {
        radarrStub.addRootFolder("/movies")
        sonarrStub.addRootFolder("/tv")
        core.settingsStore.radarrConnectionJson = radarr.toJson().toString()
        core.settingsStore.sonarrConnectionJson = sonarr.toJson().toString()
        polling.radarrService.saveAPIKey(radarrStub.apiKey, radarr.id)
        polling.sonarrService.saveAPIKey(sonarrStub.apiKey, sonarr.id)
    }

    /** Runs the start (sign-in and the loop's first turn), then stops the loop so a test drives each job. */
    suspend fun started() {
        // Waits up to 10 seconds for sign-in to produce a session, then stops the loop so it does
        // not run jobs alongside the test.
        core.start()
        withTimeout(10_000) { while (core.session == null) delay(20) }
        polling.stop()
    }

    /** Started, with Plex chosen as the household's server and connected. */
    suspend fun plexConnected() {
        started()
        // Sets the stub's machine id as the household's Plex server, then pushes the account token
        // and restores the Plex sign-in, in that order.
        ActiveMediaServerSync.set(
            ActiveMediaServer.Plex(PlexConfig(plex.machineId, "Stub Server")), core.activeMediaServerClient, core.activeMediaServer,
        )
        core.plexTokenSync.pushOwnToken(plex.accountToken)
        core.plexService.restoreIfSignedIn()
    }

    /** A movie in Radarr (searched only when [monitored]) and on the watchlist as requested an hour ago. */
    fun requestedMovie(tmdbId: Int, title: String, year: Int, monitored: Boolean = false): WatchlistItem = runBlocking {
        radarrStub.knowMovie(tmdbId, title, year)
        // The !! fails the test at once if Radarr did not return an id.
        val radarrId = polling.radarrService.addMovie(tmdbId, radarr, monitored)!!
        onWatchlist(WatchlistItem(tmdbId = tmdbId, title = title, year = year, mediaType = MediaType.movie).apply {
            this.radarrId = radarrId
        })
    }

    /** A series in Sonarr with every episode monitored and none searched, requested an hour ago. */
    fun requestedSeries(tvdbId: Int, tmdbId: Int, title: String, year: Int, seasons: Map<Int, Int>): WatchlistItem = runBlocking {
        sonarrStub.knowSeries(tvdbId, tmdbId, title, year, seasons)
        // isAnime is false, so the series is added as ordinary TV.
        val sonarrId = polling.sonarrService.addSeries(tmdbId, tvdbId, sonarr, isAnime = false)!!
        onWatchlist(WatchlistItem(tmdbId = tmdbId, title = title, year = year, mediaType = MediaType.series).apply {
            this.tvdbId = tvdbId
            this.sonarrId = sonarrId
        })
    }

    /**
     * Backdates the status change by an hour and assigns a new list, so the watchlist's items
     * property is set rather than changed in place.
     */
    fun onWatchlist(item: WatchlistItem): WatchlistItem {
        item.status = WatchlistStatus.requested
        item.dateStatusChanged = Instant.now().minusSeconds(3600)
        watchlist.items = watchlist.items + item
        return item
    }

    /**
     * Throws if no watchlist item has that tmdbId.
     */
    fun item(tmdbId: Int): WatchlistItem = watchlist.items.first { it.tmdbId == tmdbId }

    /** Sonarr's episode id for season/episode of a series. */
    fun episodeId(sonarrId: Int, season: Int, episode: Int): Int = sonarrStub.episodes.rows.values
        .first { it.optInt("seriesId") == sonarrId && it.optInt("seasonNumber") == season && it.optInt("episodeNumber") == episode }
        .getInt("id")

    /**
     * Cancels the coroutines before closing the stubs, so no job is still calling them while they
     * shut down.
     */
    override fun close() {
        scope.cancel()
        radarrStub.close()
        sonarrStub.close()
        plex.close()
        mdblist.close()
        backend.close()
        dataFolder.deleteRecursively()
    }
}
