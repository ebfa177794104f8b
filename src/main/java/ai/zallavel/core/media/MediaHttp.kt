/*
 * Wraps OkHttp in suspend calls that return a fully read MediaHttpResponse. Callers build a URL
 * with url, then call get, delete or send. send picks a body, applies per-request timeouts on a
 * client derived from the shared one, and hands the call to execute. execute enqueues the call and
 * bridges its callback into the coroutine, cancelling the call when the coroutine is cancelled and
 * wrapping I/O failures in OrgoNetworkException. A malformed URL fails with InvalidUrlException
 * before any request is made.
 */
package ai.zallavel.core.media

import ai.zallavel.core.net.OrgoNetworkException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Small async HTTP client with timeout defaults (30s connect/read/write,
 *  overridable per request). A `GET`, `DELETE` or `HEAD` without JSON or form
 *  carries no body. **/
class MediaHttp(base: OkHttpClient = OkHttpClient()) {
    /**
     * Every per-request client in send is derived from this one, and send overrides only the call,
     * read and connect timeouts, so the write timeout stays at 30 seconds for every request.
     */
    private val client: OkHttpClient = base.newBuilder().connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()

    /** Build a URL string from a base and query items. **/
    fun url(base: String, query: List<Pair<String, String>> = emptyList()): String {
        // A malformed base fails here rather than at request time; addQueryParameter
        // percent-encodes each pair, and duplicate keys are kept as repeated parameters.
        val httpUrl = base.toHttpUrlOrNull() ?: throw InvalidUrlException(base)
        if (query.isEmpty()) return httpUrl.toString()
        val builder = httpUrl.newBuilder()
        for ((k, v) in query) builder.addQueryParameter(k, v)
        return builder.build().toString()
    }

    /** GET. **/
    suspend fun get(
        url: String, headers: Map<String, String> = emptyMap(), timeoutSeconds: Double = 30.0
    ): MediaHttpResponse =
        send(method = "GET", url = url, headers = headers, timeoutSeconds = timeoutSeconds)

    /** DELETE (no body). **/
    suspend fun delete(
        url: String, headers: Map<String, String> = emptyMap(), timeoutSeconds: Double = 30.0
    ): MediaHttpResponse =
        send(method = "DELETE", url = url, headers = headers, timeoutSeconds = timeoutSeconds)

    /** Any method with an optional JSON body (the value's string form)
     *  or a url-encoded form. **/
    @Suppress("LongParameterList")
    suspend fun send(
        method: String, url: String, headers: Map<String, String> = emptyMap(),
        json: Any? = null, timeoutSeconds: Double = 30.0, form: List<Pair<String, String>>? = null
    ): MediaHttpResponse {
        val httpUrl = url.toHttpUrlOrNull() ?: throw InvalidUrlException(url)
        // json takes precedence over form when both are given; methods other than GET, DELETE and
        // HEAD get an empty body with no content type, since OkHttp rejects a null body for
        // methods such as POST.
        val body: RequestBody? = when {
            json != null -> json.toString().toRequestBody(JSON)
            form != null -> {
                val f = FormBody.Builder()
                for ((k, v) in form) f.add(k, v)
                f.build()
            }
            // GET/DELETE/HEAD carry no body.
            method == "GET" || method == "DELETE" || method == "HEAD" -> null
            else -> ByteArray(0).toRequestBody(null)
        }
        val builder = Request.Builder().url(httpUrl).method(method, body)
        for ((k, v) in headers) builder.header(k, v)
        // For timeoutSeconds 60.0 this gives 60000 ms for the whole call and for reads, while
        // connect is capped at 30000 ms; for 2.5 all three are 2500 ms.
        val millis = (timeoutSeconds * 1000).toLong()
        val call = client.newBuilder().callTimeout(millis, TimeUnit.MILLISECONDS)
            .readTimeout(millis, TimeUnit.MILLISECONDS)
            .connectTimeout(minOf(millis, 30_000), TimeUnit.MILLISECONDS)
            .build().newCall(builder.build())
        return execute(call)
    }

    private suspend fun execute(call: Call): MediaHttpResponse =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            // Cancelling the coroutine cancels the call, which then reaches onFailure; the
            // isActive checks keep that late callback from resuming a continuation that has
            // already finished.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isActive) cont.resumeWithException(OrgoNetworkException(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    val answer = try {
                        // use closes the response even when reading the body throws, so the
                        // connection is released in both outcomes.
                        response.use {
                            MediaHttpResponse(
                                status = it.code, headers = it.headers, bytes = it.body!!.bytes(),
                                url = it.request.url.toString()
                            )
                        }
                    } catch (e: IOException) {
                        if (cont.isActive) cont.resumeWithException(OrgoNetworkException(e))
                        // Returning here keeps the success resume below from running after the
                        // failure has been reported.
                        return
                    }
                    if (cont.isActive) cont.resume(answer)
                }
            })
        }

    private companion object {
        val JSON: MediaType = "application/json".toMediaType()
    }
}
