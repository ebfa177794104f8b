/*
 * Stand-in for the TRaSH-Guides files the app reads from GitHub (arr.TrashGuides: the raw files at
 * a pinned commit, the contents-API listing of a custom-format folder, and the recursive git tree):
 * a loopback server over an in-memory file tree that the caller fills with put(). Point
 * TrashGuides.BASE_URL, GITHUB_API and TREE_URL at rawBase, apiBase and treeURL.
 */
package ai.zallavel.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class TrashGuidesStub : AutoCloseable {
    /** Files by their path under docs/json, e.g. "radarr/cf/x265.json". */
    val files: MutableMap<String, String> = ConcurrentHashMap()
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val root get() = "http://127.0.0.1:${server.address.port}"

    /** Stands for `raw.githubusercontent.com/TRaSH-Guides/Guides/<commit>/docs/json`. */
    val rawBase: String get() = "$root/raw/docs/json"
    /** Stands for `api.github.com/repos/TRaSH-Guides/Guides/contents/docs/json`. */
    val apiBase: String get() = "$root/api/contents/docs/json"
    /** Stands for the recursive git tree at the pinned commit. */
    val treeURL: String get() = "$root/api/tree"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            requests.add("${ex.requestMethod} $path")
            val (status, text) = when {
                path.startsWith("/raw/docs/json/") -> files[path.removePrefix("/raw/docs/json/")]?.let { 200 to it } ?: (404 to "404: Not Found")
                path.startsWith("/api/contents/docs/json/") -> {
                    val dir = path.removePrefix("/api/contents/docs/json/").trimEnd('/') + "/"
                    // Lists direct files with name and type only; GitHub also lists subfolders as
                    // "dir" entries.
                    val names = files.keys.filter { it.startsWith(dir) && '/' !in it.removePrefix(dir) }.sorted()
                    if (names.isEmpty()) 404 to JSONObject().put("message", "Not Found").toString()
                    else 200 to JSONArray(names.map { JSONObject().put("name", it.removePrefix(dir)).put("type", "file") }).toString()
                }
                // Blobs only; GitHub's recursive tree also has "tree" entries for folders.
                path == "/api/tree" -> 200 to JSONObject().put("truncated", false)
                    .put("tree", JSONArray(files.keys.sorted().map { JSONObject().put("path", "docs/json/$it").put("type", "blob") })).toString()
                else -> 404 to "Not Found"
            }
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "trash-stub").apply { isDaemon = true } }
        server.start()
    }

    /** Adds or replaces a file under docs/json. */
    fun put(path: String, json: JSONObject) { files[path] = json.toString() }

    override fun close() = server.stop(0)
}
