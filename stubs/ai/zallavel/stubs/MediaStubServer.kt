/*
 * The small HTTP server under the media stand-ins (PlexStub, JellyfinStub, MDBListStub): routes
 * with `{name}` segments on a free loopback port, the request log, and queued faults. It stands in
 * for nothing by itself.
 */
package ai.zallavel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

open class MediaStubServer(name: String) : AutoCloseable {

    /** One request as a route sees it. Header names lowercased; a repeated query key keeps the last. */
    class Call(
        val method: String,
        val path: String,
        val params: Map<String, String>,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val text: String,
    ) {
        fun json(): JSONObject = if (text.isBlank()) JSONObject() else JSONObject(text)
        fun header(name: String): String? = headers[name.lowercase()]
    }

    class Answer(val status: Int, val text: String, val contentType: String = "application/json", val bytes: ByteArray = text.toByteArray())

    /** Thrown by a route to answer at once. */
    class Stop(val answer: Answer) : RuntimeException()

    private class Route(override val method: String, override val segments: List<String>, val handler: (Call) -> Answer) : StubRoute

    private val routes = ArrayList<Route>()
    private val faults = ArrayList<Pair<String, Answer>>()
    protected val lock = Any()

    /** Every request received, as "METHOD path". */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL, without a trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
    }

    /** Starts serving; subclasses call it once their routes are in. */
    protected fun start() = server.start()

    override fun close() = server.stop(0)

    fun route(method: String, pattern: String, handler: (Call) -> Answer) {
        routes.add(Route(method, pattern.trim('/').split('/'), handler))
    }

    /** The next [times] calls of [method] [path] (no leading slash) answer [status]. */
    fun failNext(method: String, path: String, status: Int, times: Int = 1) {
        synchronized(faults) { repeat(times) { faults.add("$method ${path.trim('/')}" to Answer(status, "{}")) } }
    }

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            dispatch(exchange)
        } catch (stop: Stop) {
            stop.answer
        } catch (t: Throwable) {
            Answer(500, JSONObject().put("error", "stub error: $t").toString())
        }
        val bytes = answer.bytes
        exchange.responseHeaders.add("Content-Type", answer.contentType)
        val noBody = answer.status == 204 || bytes.isEmpty()
        exchange.sendResponseHeaders(answer.status, if (noBody) -1 else bytes.size.toLong())
        if (!noBody) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Answer {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath.trim('/')
        val decodedPath = path.split('/').joinToString("/") { decode(it) }
        requests.add("$method $decodedPath")
        synchronized(faults) {
            val index = faults.indexOfFirst { it.first == "$method $decodedPath" }
            if (index >= 0) return faults.removeAt(index).second
        }
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val text = exchange.requestBody.use { String(it.readBytes()) }
        val query = queryOf(exchange.requestURI.rawQuery)
        val segments = path.split('/').map(::decode)
        val (route, params) = routes.match(method, segments) ?: return Answer(404, JSONObject().put("error", "Not Found").toString())
        return synchronized(lock) { route.handler(Call(method, decodedPath, params, query, headers, text)) }
    }

    companion object {
        fun json(status: Int, body: Any = JSONObject()) = Answer(status, body.toString())
        fun xml(status: Int, body: String) = Answer(status, body, "application/xml")
        fun empty(status: Int) = Answer(status, "")
        fun stop(status: Int, message: String = ""): Nothing =
            throw Stop(json(status, JSONObject().put("error", message)))
        fun array(items: Iterable<JSONObject>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
    }
}
