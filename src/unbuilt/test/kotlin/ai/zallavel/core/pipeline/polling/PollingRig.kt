package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.RadarrStub
import ai.zallavel.stubs.SonarrStub
import java.time.Instant
import kotlinx.coroutines.runBlocking

/**
 * The library started through the start against the backend, Radarr and Sonarr stand-ins, with
 * both Arr connections configured the way the settings screen stores them.
 */
class PollingRig(radarrConnected: Boolean = true) : AutoCloseable {
    val backend = BackendStub()
    val radarrStub = RadarrStub()
    val sonarrStub = SonarrStub()
    val device = TestDevice(backend)
    val core get() = device.core
    val polling: StatusPollingService get() = core.statusPolling
    val watchlist get() = polling.watchlistService

    val radarr = RadarrConnection(
        name = "Radarr", serverURL = radarrStub.url, isConnected = radarrConnected,
        defaultQualityProfileId = radarrStub.addQualityProfile("HD-1080p"), defaultRootPath = "/movies",
    )
    val sonarr = SonarrConnection(
        name = "Sonarr", serverURL = sonarrStub.url, isConnected = true,
        defaultQualityProfileId = sonarrStub.addQualityProfile("HD-1080p"), defaultRootPath = "/tv",
        searchOnAdd = false,
    )

    init {
        radarrStub.addRootFolder("/movies")
        sonarrStub.addRootFolder("/tv")
        core.settingsStore.radarrConnectionJson = radarr.toJson().toString()
        core.settingsStore.sonarrConnectionJson = sonarr.toJson().toString()
        polling.radarrService.saveAPIKey(radarrStub.apiKey, radarr.id)
        polling.sonarrService.saveAPIKey(sonarrStub.apiKey, sonarr.id)
    }

    /** A movie in Radarr (not searched yet) and on the watchlist as requested an hour ago. */
    fun requestedMovie(tmdbId: Int, title: String, year: Int, monitored: Boolean = false): WatchlistItem = runBlocking {
        radarrStub.knowMovie(tmdbId, title, year)
        val radarrId = polling.radarrService.addMovie(tmdbId, radarr, monitored)!!
        onWatchlist(WatchlistItem(tmdbId = tmdbId, title = title, year = year, mediaType = MediaType.movie).apply {
            this.radarrId = radarrId
        })
    }

    /** A series in Sonarr with every episode monitored and none searched, requested an hour ago. */
    fun requestedSeries(tvdbId: Int, tmdbId: Int, title: String, year: Int, seasons: Map<Int, Int>): WatchlistItem = runBlocking {
        sonarrStub.knowSeries(tvdbId, tmdbId, title, year, seasons)
        val sonarrId = polling.sonarrService.addSeries(tmdbId, tvdbId, sonarr, isAnime = false)!!
        onWatchlist(WatchlistItem(tmdbId = tmdbId, title = title, year = year, mediaType = MediaType.series).apply {
            this.tvdbId = tvdbId
            this.sonarrId = sonarrId
        })
    }

    fun onWatchlist(item: WatchlistItem): WatchlistItem {
        item.status = WatchlistStatus.requested
        item.dateStatusChanged = Instant.now().minusSeconds(3600)
        watchlist.items = watchlist.items + item
        return item
    }

    fun item(tmdbId: Int): WatchlistItem = watchlist.items.first { it.tmdbId == tmdbId }

    override fun close() {
        device.close()
        radarrStub.close()
        sonarrStub.close()
        backend.close()
    }
}
