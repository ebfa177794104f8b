package ai.zallavel.core.arr

import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.BackendStub
import ai.zallavel.stubs.ProwlarrStub
import ai.zallavel.stubs.RadarrStub
import ai.zallavel.stubs.SonarrStub
import kotlinx.coroutines.runBlocking

/** The library as the start builds it, on in-memory platform parts and a backend stand-in. */
open class CoreRig : AutoCloseable {
    val backend = BackendStub()
    val device = TestDevice(backend)
    val core get() = device.core

    override fun close() {
        // The device is closed before the backend it was built on.
        device.close()
        backend.close()
    }
}

/** A Radarr stand-in with one profile and root folder, and the start's service and a connection for it. */
class RadarrRig : CoreRig() {
    val stub = RadarrStub()
    /**
     * The service comes from the started core, so tests run the same wiring as the app.
     */
    val service = core.radarr
    val connection = RadarrConnection(
        name = "Radarr", serverURL = stub.url, isConnected = true,
        defaultQualityProfileId = stub.addQualityProfile("HD-1080p"), defaultRootPath = "/movies",
    )

    init {
        stub.addRootFolder("/movies")
        // Stored under the connection's id, so the service's calls for this connection
        // authenticate with the stub.
        service.saveAPIKey(stub.apiKey, connection.id)
    }

    /** Adds a movie TMDB knows and returns its Radarr id. */
    fun add(tmdbId: Int, title: String, year: Int, monitored: Boolean = false): Int = runBlocking {
        stub.knowMovie(tmdbId, title, year)
        // A null Radarr id throws here, so a failed add stops the test at once.
        service.addMovie(tmdbId, connection, monitored)!!
    }

    override fun close() {
        // Each rig closes its own stub first, then the shared device and backend.
        stub.close()
        super.close()
    }
}

class SonarrRig : CoreRig() {
    val stub = SonarrStub()
    val service = core.sonarr
    val connection = SonarrConnection(
        name = "Sonarr", serverURL = stub.url, isConnected = true,
        defaultQualityProfileId = stub.addQualityProfile("HD-1080p"), defaultRootPath = "/tv",
    )

    init {
        stub.addRootFolder("/tv")
        service.saveAPIKey(stub.apiKey, connection.id)
    }

    override fun close() {
        stub.close()
        super.close()
    }
}

class ProwlarrRig : CoreRig() {
    val stub = ProwlarrStub()
    val service = core.prowlarr
    val connection = ProwlarrConnection(name = "Prowlarr", serverURL = stub.url, isConnected = true)

    init {
        service.saveAPIKey(stub.apiKey, connection.id)
    }

    override fun close() {
        stub.close()
        super.close()
    }
}
