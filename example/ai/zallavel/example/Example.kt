package ai.zallavel.example

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerSync
import ai.zallavel.core.media.PlexConfig
import ai.zallavel.stubs.MDBListStub
import ai.zallavel.stubs.PlexStub
import kotlinx.coroutines.withTimeoutOrNull

import ai.zallavel.core.logging.LogStore
import ai.zallavel.core.net.EntitlementRead
import ai.zallavel.core.startup.CorePlatform
import ai.zallavel.core.startup.CoreSettings
import ai.zallavel.core.startup.CoreStartup
import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.FeedbackFormStub
import ai.zallavel.stubs.TmdbImageStub
import ai.zallavel.stubs.tmdbCatalogue
import org.json.JSONObject
import ai.zallavel.stubs.ProwlarrStub
import ai.zallavel.stubs.RadarrStub
import ai.zallavel.stubs.TrashGuidesStub
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Does the host app's part: starts the stand-ins, hands in plain platform parts, points every
 * server URL at the stand-ins, starts the library and prints what it did.
 */
fun main(): Unit = runBlocking {
    val backend = BackendStub()
    // ── arr stand-ins: Radarr, Sonarr, Prowlarr and the TRaSH-Guides files ──
    val radarrStub = RadarrStub().apply { addRootFolder("/movies"); knowMovie(603, "The Matrix", 1999); offerRelease(603, "The.Matrix.1999.1080p.BluRay-GRP") }
    val prowlarrStub = ProwlarrStub().apply { addIndexer("Example indexer") }
    val trash = TrashGuidesStub()
    println("Backend stand-in on ${backend.baseUrl}")
    // The TMDB image host and the feedback form service stand in too.
    val tmdbImages = TmdbImageStub()
    val feedbackForms = FeedbackFormStub()
    // media: plex.tv with one Plex server, and MDBList
    val plex = PlexStub().apply { approveOnCreate = true }
    val mdblist = MDBListStub()
    val dataFolder = Files.createTempDirectory("zallavel-example").toFile()
    val platform = CorePlatform(
        stores = { name -> FileKeyValueStore(File(dataFolder, "$name.properties")) },
        sealer = FileKeySealer(File(dataFolder, "sealer.key")),
        notifier = PrintingNotifier,
        loginItem = PlainLoginItem(),
        dataFolder = dataFolder,
    )
    val settings = CoreSettings(
        backendBaseUrl = backend.baseUrl,
        proxyKey = backend.proxyKey,
        appVersion = "1.0.0-example",
        deviceName = "Example host",
        // A debug build: only a debug build may send feedback to a loopback form service.
        buildKind = "debug",
        trashGuidesRawUrl = trash.rawBase, trashGuidesApiUrl = trash.apiBase, trashGuidesTreeUrl = trash.treeURL,
        plexTvBaseUrl = plex.baseUrl,
        mdblistBaseUrl = mdblist.baseUrl,
        tmdbLogoBaseUrl = tmdbImages.logoBase, feedbackFormsUrl = feedbackForms.baseUrl,
    )
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val core = CoreStartup(platform, settings, scope)

    core.start()
    println("Started. Session: ${core.session ?: "deferred until the network is up"}")

    // What a settings screen would show: the plan the backend says this device is on.
    when (val read = core.account.readEntitlement()) {
        is EntitlementRead.Confirmed -> println("Entitlement: ${read.entitlement.tier.planPhrase} (source ${read.entitlement.source})")
        else -> println("Entitlement: $read")
    }
    // ── arr: connect Radarr and Prowlarr as a settings screen would, add a film, link Prowlarr ──
    val radarr = RadarrConnection(name = "Radarr", serverURL = radarrStub.url, isConnected = true,
        defaultQualityProfileId = radarrStub.addQualityProfile("HD-1080p"), defaultRootPath = "/movies")
    val prowlarr = ProwlarrConnection(name = "Prowlarr", serverURL = prowlarrStub.url, isConnected = true)
    core.radarr.saveAPIKey(radarrStub.apiKey, radarr.id)
    core.prowlarr.saveAPIKey(prowlarrStub.apiKey, prowlarr.id)
    core.settingsStore.radarrConnectionJson = radarr.toJson().toString()
    core.settingsStore.prowlarrConnectionJson = prowlarr.toJson().toString()
    println("Radarr reachable: ${core.radarr.testConnection(radarr.serverURL, radarrStub.apiKey)}")
    core.radarr.addMovie(603, radarr)
    println("Radarr library: ${core.radarr.fetchAllMovies(radarr).map { it.title }}; queue: ${core.radarr.fetchQueue(radarr).map { it.title }}")
    core.prowlarrLinker.reconcile()
    println("Prowlarr links: ${core.prowlarrLinker.statuses.value}")

    // media: choose Plex, sign in with a PIN (the stand-in approves it), and list the libraries.
    ActiveMediaServerSync.set(ActiveMediaServer.Plex(PlexConfig()), core.activeMediaServerClient, core.activeMediaServer)
    core.plexMemberAuth.startAuth()
    withTimeoutOrNull(5_000) { while (!core.plexMemberAuth.state.value.isConnected) delay(50) }
    core.plexService.restoreIfSignedIn()
    println("Plex: ${core.plexService.connectionState.value}, server ${core.plexService.selectedServer.value?.name}, " +
        "libraries ${core.plexService.libraries.value.map { it.title }}")

    // TMDB: a title in the TMDB stand-in's catalogue, found through the library's TMDB client.
    backend.tmdbCatalogue().addMovie(
        JSONObject().put("id", 949).put("title", "Heat").put("release_date", "1995-12-15").put("vote_count", 7000).put("original_language", "en"),
    )
    println("TMDB search for 'heat': " + core.tmdb.searchMovie("heat", null).joinToString { "${it.title} (${it.year})" })
    // Give the settings sync its first pull before stopping.
    delay(2_500)
    println("What the library logged:")
    LogStore.snapshot().forEach { println("  $it") }
    println("Requests the library made:")
    synchronized(backend.requests) { backend.requests.toList() }.forEach { println("  $it") }

    scope.cancel()
    backend.close()
    tmdbImages.close()
    feedbackForms.close()
    listOf(radarrStub, prowlarrStub, trash).forEach { it.close() }
    plex.close()
    mdblist.close()
    dataFolder.deleteRecursively()
}
