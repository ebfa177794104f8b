package ai.zallavel.core.media

import ai.zallavel.core.network.NetworkPath
import ai.zallavel.core.startup.CorePlatform
import ai.zallavel.core.startup.CoreSettings
import ai.zallavel.core.startup.CoreStartup
import ai.zallavel.core.startup.MemoryKeyValueStore
import ai.zallavel.core.startup.NoLoginItem
import ai.zallavel.core.startup.SilentNotifier
import ai.zallavel.core.startup.TestSealer
import ai.zallavel.core.startup.onLoopback
import ai.zallavel.example.FileKeyValueStore
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.JellyfinStub
import ai.zallavel.stubs.MDBListStub
import ai.zallavel.stubs.PlexStub
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

/**
 * The start against the stand-ins: the backend, Plex, Jellyfin and MDBList, with in-memory host
 * parts, as a host would hand them in. With [exampleStores], each store is opened anew on every
 * call over one file, as the README example's host opens them.
 */
class MediaRig(scope: CoroutineScope, exampleStores: Boolean = false) : AutoCloseable {
    val backend = BackendStub()
    val plex = PlexStub()
    val jellyfin = JellyfinStub()
    val mdblist = MDBListStub()
    /**
     * getOrPut hands back the same in-memory store for a name on every call, so writes made
     * through one lookup are seen by the next.
     */
    val stores = ConcurrentHashMap<String, MemoryKeyValueStore>()
    /**
     * A fresh temp directory that serves both as the core's data folder and as the home of the
     * example stores' files.
     */
    private val folder = Files.createTempDirectory("media-rig").toFile()

    val platform = CorePlatform(
        stores = { name ->
            if (exampleStores) FileKeyValueStore(File(folder, "$name.properties")) else stores.getOrPut(name) { MemoryKeyValueStore() }
        },
        sealer = TestSealer,
        notifier = SilentNotifier,
        loginItem = NoLoginItem,
        dataFolder = folder,
        networkProbe = { NetworkPath(isConnected = true, isExpensive = false) },
        urlOpener = object : UrlOpener {
            // Reports every URL as opened without doing anything with it.
            override fun open(url: String) = true
        },
    )

    val core = CoreStartup(
        platform,
        CoreSettings(
            backendBaseUrl = backend.baseUrl,
            proxyKey = backend.proxyKey,
            appVersion = "1.0",
            plexTvBaseUrl = plex.baseUrl,
            mdblistBaseUrl = mdblist.baseUrl,
        ).onLoopback(),
        scope,
    )

    override fun close() {
        backend.close(); plex.close(); jellyfin.close(); mdblist.close()
        folder.deleteRecursively()
    }
}
