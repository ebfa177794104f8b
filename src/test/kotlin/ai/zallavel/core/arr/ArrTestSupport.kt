package ai.zallavel.core.arr

import ai.zallavel.core.secure.SecureStore
import ai.zallavel.stubs.ProwlarrStub
import ai.zallavel.stubs.RadarrStub
import ai.zallavel.stubs.SonarrStub
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

/** The credential store the host hands in, kept in memory. */
class MemorySecureStore : SecureStore {
    val values = ConcurrentHashMap<String, String>()
    override fun read(account: String): String? = values[account]
    override fun write(account: String, value: String): Boolean { values[account] = value; return true }
    override fun delete(account: String) { values.remove(account) }
}

/** A Radarr stand-in with one profile and root folder, and the service and connection for it. */
class RadarrRig : AutoCloseable {
    val stub = RadarrStub()
    val secure = MemorySecureStore()
    val service = RadarrService(secure)
    val connection = RadarrConnection(
        name = "Radarr", serverURL = stub.url, isConnected = true,
        defaultQualityProfileId = stub.addQualityProfile("HD-1080p"), defaultRootPath = "/movies",
    )

    init {
        stub.addRootFolder("/movies")
        service.saveAPIKey(stub.apiKey, connection.id)
    }

    /** Adds a movie TMDB knows and returns its Radarr id. */
    fun add(tmdbId: Int, title: String, year: Int, monitored: Boolean = false): Int = runBlocking {
        stub.knowMovie(tmdbId, title, year)
        service.addMovie(tmdbId, connection, monitored)!!
    }

    override fun close() = stub.close()
}

class SonarrRig : AutoCloseable {
    val stub = SonarrStub()
    val secure = MemorySecureStore()
    val service = SonarrService(secure)
    val connection = SonarrConnection(
        name = "Sonarr", serverURL = stub.url, isConnected = true,
        defaultQualityProfileId = stub.addQualityProfile("HD-1080p"), defaultRootPath = "/tv",
    )

    init {
        stub.addRootFolder("/tv")
        service.saveAPIKey(stub.apiKey, connection.id)
    }

    override fun close() = stub.close()
}

class ProwlarrRig : AutoCloseable {
    val stub = ProwlarrStub()
    val secure = MemorySecureStore()
    val service = ProwlarrService(secure)
    val connection = ProwlarrConnection(name = "Prowlarr", serverURL = stub.url, isConnected = true)

    init {
        service.saveAPIKey(stub.apiKey, connection.id)
    }

    override fun close() = stub.close()
}
