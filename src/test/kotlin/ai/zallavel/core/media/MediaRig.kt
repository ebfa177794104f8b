package ai.zallavel.core.media

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.identity.SecretSealer
import ai.zallavel.core.network.NetworkPath
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.startup.CorePlatform
import ai.zallavel.core.startup.CoreSettings
import ai.zallavel.core.startup.CoreStartup
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.JellyfinStub
import ai.zallavel.stubs.MDBListStub
import ai.zallavel.stubs.PlexStub
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

/** A key-value store in memory, one map per name. */
class MemoryStore : KeyValueStore {
    val values = ConcurrentHashMap<String, Any>()
    override fun getString(key: String, default: String?): String? = values[key] as? String ?: default
    override fun getLong(key: String, default: Long): Long = values[key] as? Long ?: default
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, default: Set<String>?): Set<String>? = values[key] as? Set<String> ?: default
    override fun edit(): KeyValueStore.Editor = object : KeyValueStore.Editor {
        private val changes = ArrayList<() -> Unit>()
        override fun putString(key: String, value: String?) = apply { changes += { if (value == null) values.remove(key) else values[key] = value } }
        override fun putLong(key: String, value: Long) = apply { changes += { values[key] = value } }
        override fun putStringSet(key: String, value: Set<String>?) = apply { changes += { if (value == null) values.remove(key) else values[key] = value } }
        override fun remove(key: String) = apply { changes += { values.remove(key) } }
        override fun clear() = apply { changes += { values.clear() } }
        override fun commit(): Boolean { changes.forEach { it() }; return true }
    }
}

/**
 * The start against the stand-ins: the backend, Plex, Jellyfin and MDBList, with in-memory host
 * parts, as a host would hand them in.
 */
class MediaRig(scope: CoroutineScope) : AutoCloseable {
    val backend = BackendStub()
    val plex = PlexStub()
    val jellyfin = JellyfinStub()
    val mdblist = MDBListStub()
    val stores = ConcurrentHashMap<String, MemoryStore>()
    val opened = ArrayList<String>()
    private val folder = Files.createTempDirectory("media-rig").toFile()

    val platform = CorePlatform(
        stores = { name -> stores.getOrPut(name) { MemoryStore() } },
        sealer = object : SecretSealer {
            override fun seal(plaintext: String) = Base64.getEncoder().encodeToString(plaintext.toByteArray())
            override fun open(packed: String) = runCatching { String(Base64.getDecoder().decode(packed)) }.getOrNull()
        },
        notifier = object : Notifier {
            override fun authorization() = NotificationAuthorization.AUTHORIZED
            override fun post(id: String, title: String, body: String, sound: Boolean, category: String) = true
        },
        loginItem = object : LoginItem {
            private var on = false
            override fun register() { on = true }
            override fun unregister() { on = false }
            override fun isRegistered() = on
        },
        dataFolder = folder,
        networkProbe = { NetworkPath(isConnected = true, isExpensive = false) },
        urlOpener = object : UrlOpener {
            override fun open(url: String): Boolean { opened += url; return true }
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
        ),
        scope,
    )

    override fun close() {
        backend.close(); plex.close(); jellyfin.close(); mdblist.close()
        folder.deleteRecursively()
    }
}
