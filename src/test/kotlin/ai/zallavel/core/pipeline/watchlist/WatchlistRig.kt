/*
 * Builds a CoreStartup against BackendStub, RadarrStub, SonarrStub, PlexStub and MDBListStub, with
 * in-memory key-value stores and a temporary data folder, so watchlist tests can call
 * core.watchlist directly. Property initializers run from top to bottom. The stubs therefore exist
 * before CoreStartup reads their URLs, and the two connections register their quality profiles on
 * the stubs before init runs. init then adds root folders, saves API keys and connection JSON,
 * starts the monitor and signs in. close undoes all of this in reverse.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SyncMode
import ai.zallavel.core.network.NetworkPath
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
import ai.zallavel.stubs.table
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The start against the stand-ins (backend, Radarr, Sonarr, Plex, MDBList) with in-memory host
 * parts, signed in, with Radarr and Sonarr connected two-way. The timers are not started: tests
 * run one cycle's work directly.
 */
class WatchlistRig : AutoCloseable {
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings. CoreStartup
     * receives this scope, and close cancels it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val backend = BackendStub()
    val radarrStub = RadarrStub()
    val sonarrStub = SonarrStub()
    val plex = PlexStub()
    val mdblist = MDBListStub()
    /**
     * getOrPut hands back the same MemoryKeyValueStore each time a name is asked for again, so
     * every part that opens a given store name shares its contents.
     */
    private val stores = ConcurrentHashMap<String, MemoryKeyValueStore>()
    /**
     * Passed to CoreStartup as the data folder and deleted recursively in close.
     */
    private val folder = Files.createTempDirectory("watchlist-rig").toFile()

    /**
     * The network probe always reports a connected, non-expensive path, so network conditions
     * never hold back the core's work.
     */
    val core = CoreStartup(
        CorePlatform(
            stores = { name -> stores.getOrPut(name) { MemoryKeyValueStore() } },
            sealer = TestSealer,
            notifier = SilentNotifier,
            loginItem = NoLoginItem,
            dataFolder = folder,
            networkProbe = { NetworkPath(isConnected = true, isExpensive = false) },
        ),
        CoreSettings(
            backendBaseUrl = backend.baseUrl, proxyKey = backend.proxyKey, appVersion = "1.0",
            plexTvBaseUrl = plex.baseUrl, mdblistBaseUrl = mdblist.baseUrl,
        ).onLoopback(),
        scope,
    )
    /**
     * A getter, so each read goes back to core.watchlist instead of keeping a copy.
     */
    val watchlist get() = core.watchlist

    /**
     * addQualityProfile runs on the stub as this connection is built, and the id it returns
     * becomes the default quality profile.
     */
    val radarr = RadarrConnection(
        name = "Radarr", serverURL = radarrStub.url, isConnected = true, syncMode = SyncMode.TWO_WAY,
        defaultQualityProfileId = radarrStub.addQualityProfile("HD-1080p"), defaultRootPath = "/movies",
    )
    val sonarr = SonarrConnection(
        name = "Sonarr", serverURL = sonarrStub.url, isConnected = true, syncMode = SyncMode.TWO_WAY,
        defaultQualityProfileId = sonarrStub.addQualityProfile("HD-1080p"), defaultRootPath = "/tv",
    )

    /**
     * Runs after every initializer above, so radarr and sonarr already have their ids. The API
     * keys are saved under those ids, and the connection JSON is written to settings.
     */
    init {
        radarrStub.addRootFolder("/movies")
        sonarrStub.addRootFolder("/tv")
        core.radarr.saveAPIKey(radarrStub.apiKey, radarr.id)
        core.sonarr.saveAPIKey(sonarrStub.apiKey, sonarr.id)
        core.settingsStore.radarrConnectionJson = radarr.toJson().toString()
        core.settingsStore.sonarrConnectionJson = sonarr.toJson().toString()
        core.monitor.start()
        // runBlocking holds the constructor until sign-in finishes, so every test receives a core
        // that is already signed in.
        runBlocking { core.auth.ensureSignedIn() }
    }

    /** The backend's watchlist rows, by id. */
    fun serverItems(): List<JSONObject> = backend.table("watchlist").all()
    /**
     * Every row the backend's pipeline-events table holds.
     */
    fun serverEvents(): List<JSONObject> = backend.table("pipeline-events").all()

    override fun close() {
        // Cancelling first stops the core's coroutines before the stubs they call are closed on
        // the next line.
        scope.cancel()
        listOf(backend, radarrStub, sonarrStub, plex, mdblist).forEach { it.close() }
        folder.deleteRecursively()
    }
}
