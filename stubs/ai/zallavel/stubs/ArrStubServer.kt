/*
 * Shared plumbing of the Radarr, Sonarr and Prowlarr stand-ins (RadarrStub, SonarrStub,
 * ProwlarrStub): a loopback HTTP server that checks the X-Api-Key header, routes by method and
 * path pattern, keeps in-memory tables, and serves the settings every *arr shares (system status,
 * download-client test, quality profiles, root folders, tags, custom formats, quality definitions,
 * config sections).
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
import org.json.JSONTokener

abstract class ArrStubServer(
    /** The name `system/status` answers with ("Radarr", "Sonarr", "Prowlarr"). */
    val appName: String,
    /** The key the X-Api-Key header must carry. */
    val apiKey: String,
    /** "/api/v3" for Radarr and Sonarr, "/api/v1" for Prowlarr. */
    val apiBase: String,
) : AutoCloseable {

    class Call(
        val method: String,
        val path: String,
        val params: Map<String, String>,
        val query: Map<String, String>,
        val text: String,
    ) {
        fun json(): JSONObject = if (text.isBlank()) JSONObject() else JSONObject(text)
        fun body(): Any? = if (text.isBlank()) null else JSONTokener(text).nextValue()
        fun id(name: String = "id"): Int = params.getValue(name).toInt()
        fun int(name: String): Int? = query[name]?.toIntOrNull()
        fun bool(name: String): Boolean = query[name]?.toBoolean() ?: false
    }

    class Reply(val status: Int, val text: String)

    /** Thrown by a handler to answer at once. */
    class Refusal(val reply: Reply) : RuntimeException()

    private class Route(override val method: String, override val segments: List<String>, val handler: (Call) -> Reply) : StubRoute

    private val routes = ArrayList<Route>()
    protected val lock = Any()
    private val faults = ArrayList<Triple<String, String, Reply>>()

    /** Every request received, as "METHOD path?query". */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The server URL to put in a connection (no trailing slash, as the clients append "/api/..."). */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Whether the download-client test reports a usable client. */
    @Volatile var downloadClientValid: Boolean = true

    fun start(): ArrStubServer {
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "$appName-stub").apply { isDaemon = true } }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    /** The next [times] calls of [method] on [path] (without the API base) answer [status] with [body]. */
    fun failNext(method: String, path: String, status: Int, body: String = "", times: Int = 1) {
        synchronized(faults) { repeat(times) { faults.add(Triple(method, path.trim('/'), Reply(status, body))) } }
    }

    /** Adds a route under the API base; `{name}` matches one segment. */
    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        routes.add(Route(method, pattern.trim('/').split('/').filter { it.isNotEmpty() }, handler))
    }

    // ── tables ──

    /** An in-memory table of JSON objects keyed by their "id". */
    class Table {
        private var next = 1
        val rows = LinkedHashMap<Int, JSONObject>()
        fun insert(o: JSONObject): JSONObject {
            val id = next++
            o.put("id", id)
            rows[id] = o
            return o
        }
        fun all(): JSONArray = JSONArray(rows.values.toList())
        operator fun get(id: Int): JSONObject? = rows[id]
    }

    protected fun ok(value: Any?): Reply = Reply(200, value?.toString() ?: "")
    protected fun created(value: Any): Reply = Reply(201, value.toString())
    protected fun notFound(): Reply = Reply(404, JSONObject().put("message", "NotFound").toString())
    protected fun badRequest(message: String): Reply =
        Reply(400, JSONArray().put(JSONObject().put("errorMessage", message).put("severity", "error")).toString())

    /** GET list, GET one, POST, PUT and DELETE over [table] at [path]. */
    protected fun crud(path: String, table: Table, validate: (JSONObject) -> String? = { null }) {
        route("GET", path) { ok(table.all()) }
        route("GET", "$path/{id}") { c -> table[c.id()]?.let(::ok) ?: notFound() }
        route("POST", path) { c ->
            val o = c.json()
            validate(o)?.let { return@route badRequest(it) }
            created(table.insert(o))
        }
        route("PUT", "$path/{id}") { c ->
            if (table[c.id()] == null) return@route notFound()
            val o = c.json().put("id", c.id())
            table.rows[c.id()] = o
            Reply(202, o.toString())
        }
        route("DELETE", "$path/{id}") { c -> if (table.rows.remove(c.id()) != null) ok("") else notFound() }
    }

    // ── settings every *arr shares ──

    val qualityProfiles = Table()
    val rootFolders = Table()
    val tags = Table()
    val customFormats = Table()
    val qualityDefinitions = JSONArray()
    /** Config sections by name ("naming", "mediamanagement", "downloadclient"), each with an id. */
    val config = LinkedHashMap<String, JSONObject>()

    protected fun installCommonRoutes() {
        // The version is always the fixed "stub". Radarr, Sonarr and Prowlarr report their own
        // version number.
        route("GET", "system/status") { ok(JSONObject().put("appName", appName).put("version", "stub")) }
        route("POST", "downloadclient/testall") {
            val result = JSONObject().put("isValid", downloadClientValid).put(
                "validationFailures",
                if (downloadClientValid) JSONArray()
                else JSONArray().put(JSONObject().put("severity", "error").put("errorMessage", "Unable to connect to the download client")),
            )
            Reply(if (downloadClientValid) 200 else 400, JSONArray().put(result).toString())
        }
        crud("qualityprofile", qualityProfiles)
        crud("tag", tags)
        crud("customformat", customFormats) { o -> if (o.optString("name").isBlank()) "Name is required" else null }
        route("GET", "rootfolder") { ok(rootFolders.all()) }
        route("POST", "rootfolder") { c ->
            val path = c.json().optString("path")
            if (path.isBlank()) return@route badRequest("Path is required")
            if (rootFolders.rows.values.any { it.optString("path") == path }) return@route badRequest("Root folder already configured")
            // freeSpace is a fixed 1 TB here, not the free space of the disk behind the path.
            created(rootFolders.insert(JSONObject().put("path", path).put("freeSpace", 1_000_000_000_000L)))
        }
        route("GET", "qualitydefinition") { ok(qualityDefinitions) }
        route("PUT", "qualitydefinition/update") { c ->
            val sent = c.body() as? JSONArray ?: return@route badRequest("Array expected")
            for (i in 0 until sent.length()) {
                val o = sent.getJSONObject(i)
                val at = (0 until qualityDefinitions.length()).firstOrNull { qualityDefinitions.getJSONObject(it).optInt("id") == o.optInt("id") }
                if (at != null) qualityDefinitions.put(at, o)
            }
            Reply(202, qualityDefinitions.toString())
        }
        route("GET", "config/{section}") { c -> config[c.params.getValue("section")]?.let(::ok) ?: notFound() }
        route("PUT", "config/{section}/{id}") { c ->
            val section = c.params.getValue("section")
            val current = config[section] ?: return@route notFound()
            if (current.optInt("id") != c.id()) return@route notFound()
            val saved = c.json().put("id", c.id())
            config[section] = saved
            Reply(202, saved.toString())
        }
    }

    /** Seeds a quality profile and returns its id. */
    fun addQualityProfile(name: String): Int = synchronized(lock) {
        qualityProfiles.insert(
            JSONObject().put("name", name).put("upgradeAllowed", true).put("cutoff", 1)
                .put("items", JSONArray()).put("formatItems", JSONArray()).put("minFormatScore", 0)
                .put("cutoffFormatScore", 0),
        ).getInt("id")
    }

    /** Seeds a root folder. */
    fun addRootFolder(path: String) = synchronized(lock) {
        rootFolders.insert(JSONObject().put("path", path).put("freeSpace", 1_000_000_000_000L))
    }

    // ── dispatch ──

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (refusal: Refusal) {
            refusal.reply
        } catch (t: Throwable) {
            Reply(500, JSONObject().put("message", "stub error: $t").toString())
        }
        val bytes = reply.text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val rawPath = exchange.requestURI.rawPath
        requests.add("$method $rawPath" + (exchange.requestURI.rawQuery?.let { "?$it" } ?: ""))
        val text = exchange.requestBody.use { String(it.readBytes()) }
        // Only the X-Api-Key header is checked. The real apps also accept the key as an apikey
        // query parameter, which gets a 401 here.
        if (exchange.requestHeaders.getFirst("X-Api-Key") != apiKey) {
            return Reply(401, JSONObject().put("message", "Unauthorized").toString())
        }
        if (!rawPath.startsWith(apiBase)) return notFound()
        val path = rawPath.removePrefix(apiBase).trim('/')
        synchronized(faults) {
            val i = faults.indexOfFirst { it.first == method && it.second == path }
            if (i >= 0) return faults.removeAt(i).third
        }
        val query = queryOf(exchange.requestURI.rawQuery)
        val segments = path.split('/').filter { it.isNotEmpty() }.map(::decode)
        return synchronized(lock) {
            val (route, params) = routes.match(method, segments) ?: return notFound()
            route.handler(Call(method, path, params, query, text))
        }
    }

    companion object {
        /** Lowercase letters and digits only, for matching titles. */
        fun norm(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

        /** A history/queue timestamp as the *arrs write it. */
        fun now(): String = java.time.Instant.now().toString()
    }
}
