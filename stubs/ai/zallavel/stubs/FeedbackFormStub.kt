/*
 * Stand-in for the feedback form service (the Nowlark forms endpoint `POST /v1/forms/{site}` that
 * feedback.FeedbackClient posts to): reads the multipart form, keeps each accepted submission in
 * memory and answers 201 {id}; a submission without a message is refused 422 {message}. Started on
 * a free loopback port.
 */
package ai.zallavel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import org.json.JSONObject

class FeedbackFormStub : AutoCloseable {
    /** One received form: its text fields and its files (field name to file name and bytes). */
    class Submission(val id: String, val site: String, val fields: Map<String, String>, val files: List<Triple<String, String, ByteArray>>)

    val submissions: MutableList<Submission> = Collections.synchronizedList(ArrayList())

    /** The next calls answer this status instead (a test's fault), with a `{message}` body. */
    private val faults = Collections.synchronizedList(ArrayList<Int>())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL FeedbackClient posts under (no trailing slash). */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/forms/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun failNext(status: Int, times: Int = 1) = repeat(times) { faults.add(status) }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return answer(exchange, 405, JSONObject().put("message", "POST only"))
        faults.removeFirstOrNull()?.let { return answer(exchange, it, JSONObject().put("message", "Try again later")) }
        val site = exchange.requestURI.path.removePrefix("/v1/forms/").trim('/')
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return answer(exchange, 400, JSONObject().put("message", "multipart form expected"))
        val body = exchange.requestBody.readBytes()
        val fields = LinkedHashMap<String, String>()
        val files = ArrayList<Triple<String, String, ByteArray>>()
        for (part in parts(body, "--$boundary".toByteArray(Charsets.ISO_8859_1))) {
            val split = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (split < 0) continue
            val head = String(part, 0, split, Charsets.UTF_8)
            val content = part.copyOfRange(split + 4, part.size)
            val name = Regex("""name="([^"]*)"""").find(head)?.groupValues?.get(1) ?: continue
            val filename = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)
            if (filename != null) files.add(Triple(name, filename, content)) else fields[name] = String(content, Charsets.UTF_8)
        }
        if (fields["message"].isNullOrBlank()) return answer(exchange, 422, JSONObject().put("message", "A message is required."))
        val id = "frm_" + UUID.randomUUID().toString().replace("-", "")
        submissions.add(Submission(id, site, fields, files))
        answer(exchange, 201, JSONObject().put("id", id))
    }

    /** The parts between boundary lines, without their leading CRLF and trailing CRLF. */
    private fun parts(body: ByteArray, boundary: ByteArray): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var at = indexOf(body, boundary, 0)
        while (at >= 0) {
            val start = at + boundary.size + 2
            val next = indexOf(body, boundary, start)
            if (next < 0) break
            out.add(body.copyOfRange(start, maxOf(start, next - 2)))
            at = next
        }
        return out
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - needle.size) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun answer(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
