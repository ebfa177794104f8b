package ai.zallavel.core.server

import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.BackendStub
import kotlin.test.AfterTest
import kotlinx.coroutines.runBlocking

/** A backend stand-in and one started device whose transport the server clients share. */
abstract class ServerTestBase {
    protected val backend = BackendStub()
    protected val device = TestDevice(backend)
    protected val transport get() = device.core.transport
    /**
     * Signs in while the class is constructed, so every test has a user id. runBlocking is used
     * because property initializers cannot suspend.
     */
    protected val userId: String = runBlocking { device.core.auth.ensureSignedIn().userId }

    /**
     * Closes the device before the backend it talks to.
     */
    @AfterTest
    fun close() {
        device.close()
        backend.close()
    }
}
