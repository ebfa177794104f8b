/*
 * Tests ServerTransport through a TestDevice core against BackendStub. It covers token renewal on
 * a 401 or a stale-household 403, the limit of one renewal, retries of idempotent calls on 5xx and
 * 429, Retry-After parsing, failing fast when offline, the health probe and the connectivity
 * monitor. failNext queues canned answers on the stub, and count tallies how often an exact
 * request line reached it. transport is a getter, so each use reads the device core's current
 * transport.
 */
package ai.zallavel.core.net

import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.BackendStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import ai.zallavel.core.network.ConnectivityResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.test.runTest
import org.json.JSONObject

/** Bearer, retries, renew once on a refusal, Retry-After, offline fail-fast, health. */
class ServerTransportTest {
    private val backend = BackendStub()
    private val device = TestDevice(backend)
    private val transport get() = device.core.transport

    @AfterTest
    fun close() {
        device.close()
        backend.close()
    }

    private fun count(request: String) = backend.requests.count { it == request }

    @Test
    fun `a refused token is renewed once and the request replayed`(): Unit = runBlocking {
        // The first call mints the first token. After the revocation, the 401 triggers one renewal
        // and a replay, which brings the token POSTs to 2.
        transport.perform("GET", "v1/entitlement")
        backend.revokeTokens()
        val replayed = transport.perform("GET", "v1/entitlement")
        assertEquals(200, replayed.status)
        assertEquals(2, count("POST v1/auth/token"))

        // Within the 30 s cooldown another refusal is handed back instead of renewing again.
        backend.revokeTokens()
        assertEquals(401, transport.perform("GET", "v1/entitlement").status)
        assertEquals(2, count("POST v1/auth/token"))
    }

    @Test
    fun `a 403 naming a stale household claim is renewed like a 401`(): Unit = runBlocking {
        transport.perform("GET", "v1/entitlement")
        // A 403 carrying the stale_household_claim error code renews the token and is replayed,
        // just like a 401.
        backend.failNext("GET", "v1/entitlement", 403, headers = mapOf(ServerTransport.HEADER_ERROR_CODE to "stale_household_claim"))
        assertEquals(200, transport.perform("GET", "v1/entitlement").status)
        assertEquals(2, count("POST v1/auth/token"))
        // A plain 403 is an answer, not a refusal of the token.
        backend.failNext("GET", "v1/entitlement", 403)
        assertEquals(403, transport.perform("GET", "v1/entitlement").status)
        assertEquals(2, count("POST v1/auth/token"))
    }

    @Test
    fun `a second refusal in a row is returned, not renewed again`(): Unit = runBlocking {
        transport.perform("GET", "v1/entitlement")
        // Both queued 401s reach the stub, so GETs rise by exactly 2. The first one triggers a
        // renewal; the replay's 401 is returned as it is.
        backend.failNext("GET", "v1/entitlement", 401, times = 2)
        val before = count("GET v1/entitlement")
        assertEquals(401, transport.perform("GET", "v1/entitlement").status)
        assertEquals(before + 2, count("GET v1/entitlement"))
    }

    @Test
    fun `an idempotent call retries a 5xx and a 429, while a POST fails on its first 5xx`(): Unit = runTest {
        // A 503 and then a 429 are retried, and the third attempt gets 200, so three GETs reach
        // the stub.
        backend.failNext("GET", "v1/entitlement", 503)
        backend.failNext("GET", "v1/entitlement", 429, headers = mapOf("Retry-After" to "1"))
        assertEquals(200, transport.perform("GET", "v1/entitlement").status)
        assertEquals(3, count("GET v1/entitlement"))

        // The 500 on the POST is thrown as ServerError on the first attempt, and only one POST is
        // sent.
        backend.failNext("POST", "v1/watchlist/batch", 500)
        val error = assertFailsWith<ServerRetryException.ServerError> {
            transport.perform("POST", "v1/watchlist/batch", jsonBody = JSONObject().put("items", org.json.JSONArray()).toString())
        }
        assertEquals(500, error.statusCode)
        assertEquals(1, count("POST v1/watchlist/batch"))

        // Attempts run out on a 429: the last answer is handed back rather than thrown.
        backend.failNext("GET", "v1/entitlement", 429, times = 3)
        // All three attempts get a 429, and the last answer is returned as a status.
        assertEquals(429, transport.perform("GET", "v1/entitlement").status)
    }

    @Test
    fun `Retry-After is read as bounded seconds`() {
        assertEquals(2.0, ServerTransport.retryAfterSeconds("2"))
        // "120" is capped at MAX_RETRY_AFTER_SECONDS. A negative number and an HTTP date both give
        // null.
        assertEquals(ServerTransport.MAX_RETRY_AFTER_SECONDS, ServerTransport.retryAfterSeconds("120"))
        assertNull(ServerTransport.retryAfterSeconds("-1"))
        assertNull(ServerTransport.retryAfterSeconds("Wed, 21 Oct 2015 07:28:00 GMT"))
    }

    @Test
    fun `offline requests fail fast without reaching the server`(): Unit = runBlocking {
        // This transport's online check always returns false, so it throws NetworkUnavailable
        // without sending a request.
        val offline = ServerTransport(device.core.http, device.core.auth) { false }
        assertFailsWith<ServerRetryException.NetworkUnavailable> { offline.perform("GET", "v1/entitlement") }
        assertEquals(0, count("GET v1/entitlement"))
    }

    @Test
    fun `the health probe reads the server's status`(): Unit = runBlocking {
        assertEquals(ProxyClient.HealthCheck.Ok, device.core.proxy.health())
        backend.failNext("GET", "health", 503)
        // A 503 on the health path is reported as ServerStatus(503), not Ok.
        assertEquals(ProxyClient.HealthCheck.ServerStatus(503), device.core.proxy.health())
    }

    @Test
    fun `connectivity is validated against the server, then the network state`(): Unit = runBlocking {
        val monitor = device.core.monitor
        val client = device.core.http.httpClient
        assertEquals(ConnectivityResult.CONNECTED, monitor.validateConnectivity(client, device.core.http.urlFor("health")))
        // A stub that is closed right after it starts leaves a base URL with nothing listening, so
        // the check reports SERVER_UNREACHABLE.
        val closed = BackendStub().let { it.close(); it.baseUrl }
        assertEquals(ConnectivityResult.SERVER_UNREACHABLE, monitor.validateConnectivity(client, closed + "health"))
        // The device is marked offline and the monitor is started. Once isConnected turns false,
        // even the live health URL gives NO_INTERNET.
        device.online = false
        monitor.start()
        withTimeout(2_000) { while (monitor.isConnected.value) delay(10) }
        assertEquals(ConnectivityResult.NO_INTERNET, monitor.validateConnectivity(client, device.core.http.urlFor("health")))
    }
}
