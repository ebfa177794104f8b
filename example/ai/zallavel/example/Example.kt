package ai.zallavel.example

import ai.zallavel.core.logging.LogStore
import ai.zallavel.core.net.EntitlementRead
import ai.zallavel.core.startup.CorePlatform
import ai.zallavel.core.startup.CoreSettings
import ai.zallavel.core.startup.CoreStartup
import ai.zallavel.stubs.BackendStub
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
    println("Backend stand-in on ${backend.baseUrl}")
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
    // Give the settings sync its first pull before stopping.
    delay(2_500)
    println("What the library logged:")
    LogStore.snapshot().forEach { println("  $it") }
    println("Requests the library made:")
    synchronized(backend.requests) { backend.requests.toList() }.forEach { println("  $it") }

    scope.cancel()
    backend.close()
    dataFolder.deleteRecursively()
}
