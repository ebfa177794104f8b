package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SyncMode
import ai.zallavel.core.identity.SecretSealer
import ai.zallavel.core.network.NetworkPath
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.pipeline.MemoryStore
import ai.zallavel.core.startup.CorePlatform
import ai.zallavel.core.startup.CoreSettings
import ai.zallavel.core.startup.CoreStartup
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.MDBListStub
import ai.zallavel.stubs.PlexStub
import ai.zallavel.stubs.RadarrStub
import ai.zallavel.stubs.SonarrStub
import ai.zallavel.stubs.table
import java.nio.file.Files
import java.util.Base64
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
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val backend = BackendStub()
    val radarrStub = RadarrStub()
    val sonarrStub = SonarrStub()
    val plex = PlexStub()
    val mdblist = MDBListStub()
    val posted = ArrayList<String>()
    private val stores = ConcurrentHashMap<String, MemoryStore>()
    private val folder = Files.createTempDirectory("watchlist-rig").toFile()

    val core = CoreStartup(
        CorePlatform(
            stores = { name -> stores.getOrPut(name) { MemoryStore() } },
            sealer = object : SecretSealer {
                override fun seal(plaintext: String) = Base64.getEncoder().encodeToString(plaintext.toByteArray())
                override fun open(packed: String) = runCatching { String(Base64.getDecoder().decode(packed)) }.getOrNull()
            },
            notifier = object : Notifier {
                override fun authorization() = NotificationAuthorization.AUTHORIZED
                override fun post(id: String, title: String, body: String, sound: Boolean, category: String) = posted.add(body)
            },
            loginItem = object : LoginItem {
                override fun register() = Unit
                override fun unregister() = Unit
                override fun isRegistered() = false
            },
            dataFolder = folder,
            networkProbe = { NetworkPath(isConnected = true, isExpensive = false) },
        ),
        CoreSettings(
            backendBaseUrl = backend.baseUrl, proxyKey = backend.proxyKey, appVersion = "1.0",
            plexTvBaseUrl = plex.baseUrl, mdblistBaseUrl = mdblist.baseUrl,
        ),
        scope,
    )
    val watchlist get() = core.watchlist

    val radarr = RadarrConnection(
        name = "Radarr", serverURL = radarrStub.url, isConnected = true, syncMode = SyncMode.TWO_WAY,
        defaultQualityProfileId = radarrStub.addQualityProfile("HD-1080p"), defaultRootPath = "/movies",
    )
    val sonarr = SonarrConnection(
        name = "Sonarr", serverURL = sonarrStub.url, isConnected = true, syncMode = SyncMode.TWO_WAY,
        defaultQualityProfileId = sonarrStub.addQualityProfile("HD-1080p"), defaultRootPath = "/tv",
    )

    init {
        radarrStub.addRootFolder("/movies")
        sonarrStub.addRootFolder("/tv")
        core.radarr.saveAPIKey(radarrStub.apiKey, radarr.id)
        core.sonarr.saveAPIKey(sonarrStub.apiKey, sonarr.id)
        core.settingsStore.radarrConnectionJson = radarr.toJson().toString()
        core.settingsStore.sonarrConnectionJson = sonarr.toJson().toString()
        core.monitor.start()
        runBlocking { core.auth.ensureSignedIn() }
    }

    /** The backend's watchlist rows, by id. */
    fun serverItems(): List<JSONObject> = backend.table("watchlist").all()
    fun serverEvents(): List<JSONObject> = backend.table("pipeline-events").all()

    override fun close() {
        scope.cancel()
        listOf(backend, radarrStub, sonarrStub, plex, mdblist).forEach { it.close() }
        folder.deleteRecursively()
    }
}
