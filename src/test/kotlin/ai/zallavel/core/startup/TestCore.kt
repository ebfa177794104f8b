package ai.zallavel.core.startup

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.identity.SecretSealer
import ai.zallavel.core.network.NetworkPath
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.stubs.BackendStub
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A key-value store in memory, for tests. */
class MemoryKeyValueStore : KeyValueStore {
    val values = ConcurrentHashMap<String, Any>()
    /**
     * A value stored under another type reads as the default, like a missing key.
     */
    override fun getString(key: String, default: String?) = values[key] as? String ?: default
    override fun getLong(key: String, default: Long) = values[key] as? Long ?: default
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, default: Set<String>?) = values[key] as? Set<String> ?: default
    override fun edit(): KeyValueStore.Editor = object : KeyValueStore.Editor {
        // Edits are queued here and applied only at commit. An editor dropped without commit
        // changes nothing.
        val ops = ArrayList<() -> Unit>()
        override fun putString(key: String, value: String?) = apply { ops += { if (value == null) values.remove(key) else values[key] = value } }
        override fun putLong(key: String, value: Long) = apply { ops += { values[key] = value } }
        // Stores a copy, so a later change to the caller's set does not reach the store.
        override fun putStringSet(key: String, value: Set<String>?) = apply { ops += { if (value == null) values.remove(key) else values[key] = value.toSet() } }
        override fun remove(key: String) = apply { ops += { values.remove(key) } }
        override fun clear() = apply { ops += { values.clear() } }
        // All queued edits run under one lock on the map, so a reader sees either none or all of
        // them.
        override fun commit(): Boolean { synchronized(values) { ops.forEach { it() } }; return true }
    }
}

/** Reverses and encodes: enough to tell sealed text from plain text in a test. */
object TestSealer : SecretSealer {
    /**
     * "sealed:" plus the reversed text in Base64. "ab" becomes "sealed:" + Base64 of "ba".
     */
    override fun seal(plaintext: String): String = "sealed:" + Base64.getEncoder().encodeToString(plaintext.reversed().toByteArray())
    override fun open(packed: String): String? =
        packed.removePrefix("sealed:").takeIf { packed.startsWith("sealed:") }
            ?.let { runCatching { String(Base64.getDecoder().decode(it)).reversed() }.getOrNull() }
}

object SilentNotifier : Notifier {
    /**
     * A shared object, so titles posted by one test stay in the list for the next.
     */
    val posted = ArrayList<String>()
    override fun authorization() = NotificationAuthorization.AUTHORIZED
    override fun post(id: String, title: String, body: String, sound: Boolean, category: String): Boolean = posted.add(title)
}

object NoLoginItem : LoginItem {
    override fun register() = Unit
    override fun unregister() = Unit
    override fun isRegistered() = false
}

/** A closed port on the loopback address, for the outside hosts a test starts no local server for. */
const val NO_SERVER = "http://127.0.0.1:9"

/**
 * These settings as tests run them: a debug build, so the feedback address may be a loopback one,
 * and every outside host not already on loopback moved to [NO_SERVER], so no test reaches the internet.
 */
fun CoreSettings.onLoopback(): CoreSettings {
    fun local(url: String?) = url?.takeIf { URI(it).host in setOf("127.0.0.1", "localhost") } ?: NO_SERVER
    return copy(
        buildKind = "debug", feedbackFormsUrl = local(feedbackFormsUrl), tmdbLogoBaseUrl = local(tmdbLogoBaseUrl),
        plexTvBaseUrl = local(plexTvBaseUrl), mdblistBaseUrl = local(mdblistBaseUrl), trashGuidesRawUrl = local(trashGuidesRawUrl),
        trashGuidesApiUrl = local(trashGuidesApiUrl), trashGuidesTreeUrl = local(trashGuidesTreeUrl),
    )
}

/**
 * One device: the library started through [CoreStartup] against [backend], with in-memory
 * platform parts. [online] is what the network probe reports.
 */
class TestDevice(val backend: BackendStub, proxyKey: String = backend.proxyKey) : AutoCloseable {
    /**
     * Volatile because the probe reads it on Default dispatcher threads while the test writes it.
     */
    @Volatile var online = true
    val stores = ConcurrentHashMap<String, MemoryKeyValueStore>()
    val dataFolder: File = Files.createTempDirectory("zallavel-test").toFile()
    /**
     * SupervisorJob keeps one failing child from cancelling the others. close() cancels them all.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val core = CoreStartup(
        CorePlatform(
            stores = { stores.getOrPut(it) { MemoryKeyValueStore() } },
            sealer = TestSealer,
            notifier = SilentNotifier,
            loginItem = NoLoginItem,
            dataFolder = dataFolder,
            networkProbe = { NetworkPath(isConnected = online, isExpensive = false) },
        ),
        CoreSettings(backendBaseUrl = backend.baseUrl, proxyKey = proxyKey, appVersion = "test", networkPollMillis = 20).onLoopback(),
        scope,
    )

    /**
     * The scope is cancelled first so no coroutine writes into the folder while it is deleted.
     */
    override fun close() {
        scope.cancel()
        dataFolder.deleteRecursively()
    }
}

/** A JWT-shaped provider token with [sub] and [email], as Google or Apple hand one over. */
fun providerToken(sub: String, email: String?, nonce: String? = null): String {
    // URL-safe Base64 without padding, as JWT segments use.
    val enc = Base64.getUrlEncoder().withoutPadding()
    val claims = org.json.JSONObject().put("sub", sub)
    email?.let { claims.put("email", it) }
    nonce?.let { claims.put("nonce", it) }
    // The header is an empty object and the signature a fixed word. Only the middle segment
    // carries claims.
    return "${enc.encodeToString("{}".toByteArray())}.${enc.encodeToString(claims.toString().toByteArray())}.sig"
}
