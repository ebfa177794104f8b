/*
 * Stand-in for the app's backend (the Orgo API behind OrgoHttp): health, token exchange and
 * refresh, accounts, and a registry the other backend route files add their routes to. In-memory
 * state only; started on a free loopback port.
 */
package ai.zallavel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend stand-in. Each group of routes lives in its own file as
 * `fun BackendStub.install<Name>Routes()` calling [route], registered with one line in [installers].
 */
class BackendStub(
    /** The build key the token exchange and sign-in accept. */
    val proxyKey: String = "stub-proxy-key",
    /** Lifetime of the tokens the stand-in issues. */
    val tokenLifetimeSeconds: Long = 3600,
) : AutoCloseable {

    /** Every group's route installer; one line each. */
    private val installers: List<BackendStub.() -> Unit> = listOf(
        BackendStub::installAuthRoutes,
        BackendStub::installAccountRoutes,
        BackendStub::installHouseholdRoutes,
        BackendStub::installSyncRoutes,
        BackendStub::installListRoutes,
        BackendStub::installMediaRoutes,
        BackendStub::installTmdbRoutes,
        BackendStub::installRenamerRoutes,
    )

    /** One request as a route sees it. */
    class Call(
        val method: String,
        val path: String,
        /** Values of the `{name}` segments of the route's pattern. */
        val params: Map<String, String>,
        /** Query items; a repeated key keeps the last value. */
        val query: Map<String, String>,
        /** Request headers, names lowercased. */
        val headers: Map<String, String>,
        val text: String,
        /** The subject of a valid bearer token, null when none was sent or it is not valid. */
        val userId: String?,
        /** The claims of that bearer token. */
        val claims: JSONObject?,
    ) {
        fun json(): JSONObject = if (text.isBlank()) JSONObject() else JSONObject(text)
        fun array(): JSONArray = JSONArray(text)
        fun header(name: String): String? = headers[name.lowercase()]
        /** The signed-in user, or a 401 answer when the call carries no valid bearer. */
        fun user(): String = userId ?: throw Refusal(reply(401, JSONObject().put("detail", "Invalid or expired token")))
        /** The comma-separated `user_ids` query, or the caller alone. */
        fun userIds(): List<String> = query["user_ids"]?.split(',')?.filter { it.isNotBlank() } ?: listOfNotNull(userId)
    }

    /** An answer. Header names as sent. */
    class Reply(val status: Int, val text: String, val headers: Map<String, String> = emptyMap())

    /** Thrown by a handler to answer at once with [reply]. */
    class Refusal(val reply: Reply) : RuntimeException()

    private class Route(override val method: String, override val segments: List<String>, val handler: (Call) -> Reply) : StubRoute

    private val routes = ArrayList<Route>()
    private val routeState = ConcurrentHashMap<String, Any>()
    private val lock = Any()

    /** Every request received, as "METHOD path", for tests and the example to read. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Faults a test queues: the next calls matching method and path get this answer instead. */
    private val faults = ArrayList<Pair<Pair<String, String>, Reply>>()

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL to hand to OrgoHttp. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        installers.forEach { it(this) }
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        server.start()
    }

    override fun close() = server.stop(0)

    /**
     * Adds a route. [pattern] is a path without a leading slash; `{name}` matches one segment.
     * A literal segment wins over a `{name}` one where both match.
     */
    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        synchronized(lock) { routes.add(Route(method, pattern.trim('/').split('/'), handler)) }
    }

    /** A group's in-memory state, made on first use and shared by that group's routes. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> state(name: String, init: () -> T): T = routeState.getOrPut(name, init) as T

    /** The next [times] calls of [method] [path] answer [status] with [body] and [headers]. */
    fun failNext(method: String, path: String, status: Int, times: Int = 1, body: JSONObject = JSONObject(), headers: Map<String, String> = emptyMap()) {
        synchronized(faults) { repeat(times) { faults.add((method to path.trim('/')) to reply(status, body, headers)) } }
    }

    // ── tokens ──

    private val issued = ConcurrentHashMap<String, Long>()

    /** Issues a JWT-shaped token (unsigned) for [sub] with the household claims the client reads. */
    fun issueToken(sub: String, householdOwner: String? = null, householdIds: List<String> = listOf(sub)): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val claims = JSONObject()
            .put("sub", sub)
            .put("household_ids", JSONArray(householdIds.distinct()))
            .put("exp", System.currentTimeMillis() / 1000 + tokenLifetimeSeconds)
            .put("jti", UUID.randomUUID().toString())
        if (householdOwner != null) claims.put("household_owner", householdOwner)
        val token = "$header.${enc.encodeToString(claims.toString().toByteArray())}.stub"
        issued[token] = System.currentTimeMillis() + tokenLifetimeSeconds * 1000
        return token
    }

    /** Makes every token issued so far invalid, as a server-side expiry or key rotation would. */
    fun revokeTokens() = issued.clear()

    fun claimsOf(token: String): JSONObject? = runCatching {
        JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
    }.getOrNull()

    private fun validBearer(headers: Map<String, String>): String? {
        val token = headers["authorization"]?.removePrefix("Bearer ")?.trim() ?: return null
        val until = issued[token] ?: return null
        return token.takeIf { until > System.currentTimeMillis() }
    }

    // ── dispatch ──

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (refusal: Refusal) {
            refusal.reply
        } catch (t: Throwable) {
            reply(500, JSONObject().put("detail", "stub error: ${t.message}"))
        }
        val bytes = reply.text.toByteArray()
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", "application/json")
        val noBody = exchange.requestMethod == "HEAD" || reply.status == 204
        exchange.sendResponseHeaders(reply.status, if (noBody) -1 else bytes.size.toLong())
        if (!noBody) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath.trim('/')
        requests.add("$method $path")
        synchronized(faults) {
            val index = faults.indexOfFirst { it.first == (method to path) }
            if (index >= 0) return faults.removeAt(index).second
        }
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val text = exchange.requestBody.use { String(it.readBytes()) }
        val query = queryOf(exchange.requestURI.rawQuery)
        val segments = path.split('/').map(::decode)
        // HEAD answers whether the GET route exists, as a reachability probe expects.
        if (method == "HEAD") return reply(if (synchronized(lock) { routes.match("GET", segments) } != null) 200 else 404)
        val (route, params) = synchronized(lock) { routes.match(method, segments) }
            ?: return reply(404, JSONObject().put("detail", "Not Found"))
        val token = validBearer(headers)
        val claims = token?.let(::claimsOf)
        val call = Call(method, path, params, query, headers, text, claims?.optString("sub"), claims)
        return synchronized(lock) { route.handler(call) }
    }
}

/** A JSON answer. */
fun reply(status: Int, body: Any = JSONObject(), headers: Map<String, String> = emptyMap()) =
    BackendStub.Reply(status, body.toString(), headers)

/** An error answer in the `{detail}` shape the clients read. */
fun refuse(status: Int, detail: Any, headers: Map<String, String> = emptyMap()): Nothing =
    throw BackendStub.Refusal(reply(status, JSONObject().put("detail", detail), headers))

/** Health and the device token: `GET health`, `POST v1/auth/token|refresh`, `PUT v1/auth/household`. */
fun BackendStub.installAuthRoutes() {
    route("GET", "health") { reply(200, JSONObject().put("status", "ok")) }
    route("POST", "v1/auth/token") { call ->
        if (call.header("X-Orgo-Proxy-Key") != proxyKey) refuse(401, "Invalid proxy key")
        val body = call.json()
        val userId = body.optString("user_id").ifBlank { refuse(422, "user_id required") }
        // Only the households the user really belongs to are granted, whatever the claim.
        val ids = listOf(userId, householdOwnerOf(userId)).distinct()
        reply(200, JSONObject().put("token", issueToken(userId, householdOwnerOf(userId), ids)).put("expires_in", tokenLifetimeSeconds))
    }
    route("POST", "v1/auth/refresh") { call ->
        val user = call.user()
        val ids = listOf(user, householdOwnerOf(user)).distinct()
        reply(200, JSONObject().put("token", issueToken(user, householdOwnerOf(user), ids)).put("expires_in", tokenLifetimeSeconds))
    }
    route("PUT", "v1/auth/household") { call ->
        val user = call.user()
        val ids = listOf(user, householdOwnerOf(user)).distinct()
        reply(200, JSONObject().put("token", issueToken(user, householdOwnerOf(user), ids)).put("expires_in", tokenLifetimeSeconds))
    }
}

/**
 * The household owner a token names for [userId]: the owner of the household the user joined,
 * else the user itself. The household routes keep the membership.
 */
fun BackendStub.householdOwnerOf(userId: String): String =
    state("household.memberOf") { ConcurrentHashMap<String, String>() }[userId] ?: userId
