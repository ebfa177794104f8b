/*
 * Checks local support pieces on a TestDevice: API keys sealed in the device's secure store, the
 * logger's redaction and live tail, and the advice text shown when a load fails.
 */
package ai.zallavel.core.secure

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogStore
import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.server.LoadFailureAdvice
import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.BackendStub
import java.net.ConnectException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** API keys sealed at rest, the redacting log with its live tail, failure advice. */
class LocalSupportTest {
    @Test
    fun `API keys are sealed at rest and read back`() {
        BackendStub().use { backend ->
            TestDevice(backend).use { device ->
                val keys = device.core.apiKeys
                assertTrue(keys.save(ApiKeyStore.TMDB, "tmdb-secret"))
                // Reads the single raw value held in the "zallavel.apikeys" store, which must not
                // contain the key in plain text.
                val raw = device.stores.getValue("zallavel.apikeys").values.values.single() as String
                assertFalse("tmdb-secret" in raw)
                // A fresh ApiKeyStore over the same store and TestSealer reads the key back, so
                // reading depends on the stored value and the sealer, not on the original
                // instance.
                assertEquals("tmdb-secret", ApiKeyStore(SealedSecureStore(device.stores.getValue("zallavel.apikeys"), ai.zallavel.core.startup.TestSealer)).read(ApiKeyStore.TMDB))
                keys.delete(ApiKeyStore.TMDB)
                // After delete, read returns null.
                assertNull(keys.read(ApiKeyStore.TMDB))
            }
        }
    }

    @Test
    fun `log lines are redacted, kept in the live tail and written to the data folder`() {
        BackendStub().use { backend ->
            TestDevice(backend).use { device ->
                AppLogger.warning("Fetch http://192.168.1.20:7878/api/v3/movie?apikey=abc123 for sam@example.com failed")
                // The last snapshot entry is the line just logged.
                val line = LogStore.snapshot().last()
                // The query key value, the mail address and the host address are all removed,
                // while the path stays readable.
                assertFalse("abc123" in line || "sam@example.com" in line || "192.168.1.20" in line)
                assertTrue("/api/v3/movie" in line)
                // The log file lives under the device's data folder.
                assertTrue(AppLogger.logFile!!.path.startsWith(device.dataFolder.path))
                assertTrue(line in AppLogger.readLog())
            }
        }
    }

    @Test
    fun `connectivity failures get advice, other failures their own message`() {
        val offline = LoadFailureAdvice.message(OrgoNetworkException(ConnectException("refused")))
        // A network exception caused by a refused connection gets two lines: connection advice,
        // then the server message.
        assertEquals("Check your internet connection and try again.\nCould not connect to the server.", offline)
        // Any other exception's message is passed through unchanged.
        assertEquals("Invalid API key", LoadFailureAdvice.message(IllegalStateException("Invalid API key")))
    }
}
