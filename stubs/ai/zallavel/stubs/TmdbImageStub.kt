/*
 * Stand-in for the TMDB image host (image.tmdb.org): serves `/t/p/{size}/{file}` from images a
 * test or the example puts in [images], 404 for any other. Started on a free loopback port.
 */
package ai.zallavel.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class TmdbImageStub : AutoCloseable {
    /** Image bytes by file path ("/abc.png"). */
    val images = ConcurrentHashMap<String, ByteArray>()

    /** Paths requested, in order. */
    val requested: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base the library puts a file path after, as it would "https://image.tmdb.org/t/p/w500". */
    val logoBase: String get() = "http://127.0.0.1:${server.address.port}/t/p/w500"

    init {
        server.createContext("/t/p/") { exchange ->
            exchange.use {
                // The size segment is dropped, so every size gets the same bytes, unlike TMDB's
                // resized images.
                val file = "/" + it.requestURI.path.removePrefix("/t/p/").substringAfter('/')
                requested.add(file)
                val bytes = images[file]
                if (bytes == null) it.sendResponseHeaders(404, -1) else {
                    it.responseHeaders.add("Content-Type", "image/png")
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
