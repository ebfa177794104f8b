/*
 * Starts the core on a test device against a backend stub and checks two paths. Online, start
 * probes health, takes a token for the install user and starts the settings sync. Offline, start
 * leaves the session empty and sends no health probe; once the probe reports online again, sign-in
 * follows by itself.
 */
package ai.zallavel.core.startup

import ai.zallavel.stubs.BackendStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class CoreStartupTest {
    @Test
    fun `start probes health, signs the device in and starts the settings sync`(): Unit = runBlocking {
        BackendStub().use { backend ->
            TestDevice(backend).use { device ->
                device.core.start()
                val session = assertNotNull(device.core.session)
                assertEquals(device.core.identity.installUserId, session.userId)
                assertTrue(device.core.settingsSync.isRunning)
                // The first two requests must be the health probe and then the token post, in that
                // order.
                assertEquals(listOf("GET health", "POST v1/auth/token"), backend.requests.take(2))
            }
        }
    }

    @Test
    fun `offline at start defers the bootstrap until the network returns`(): Unit = runBlocking {
        BackendStub().use { backend ->
            TestDevice(backend).use { device ->
                device.online = false
                device.core.monitor.start()
                // Start is called only after the monitor's poll reports disconnected, so it sees
                // the offline state and not a connected value.
                withTimeout(2_000) { while (device.core.monitor.isConnected.value) delay(10) }
                device.core.start()
                assertNull(device.core.session)
                assertTrue(backend.requests.none { it == "GET health" })
                device.online = true
                // Polls every 10 ms for up to two seconds; withTimeout throws if the deferred
                // bootstrap never produces a session.
                withTimeout(2_000) { while (device.core.session == null) delay(10) }
                assertTrue("POST v1/auth/token" in backend.requests)
            }
        }
    }
}
