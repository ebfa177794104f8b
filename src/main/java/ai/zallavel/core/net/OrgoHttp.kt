package ai.zallavel.core.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * JSON-over-HTTP transport for the Orgo API.
 *
 * Transport failures — anything that means the request never produced an HTTP response at all
 * (connection refused, DNS failure, timeout, TLS error…) — are thrown as [OrgoNetworkException].
 * Any HTTP response, whatever its status, is returned as-is; status interpretation is the caller's.
 *
 * Authentication headers are appended per call from what the caller hands in: `X-Orgo-Proxy-Key`
 * for a proxy key and `Authorization: Bearer <token>` for a bearer token.
 */
class OrgoHttp private constructor(
    /** Base URL, e.g. "http://127.0.0.1:9000"; a trailing slash is ignored when joining paths. */
    val baseUrl: String,
    private val client: OkHttpClient
) {
    /** Connect timeout is constant; the read/write timeouts default to [REQUEST_TIMEOUT_SECONDS] and
     *  can be changed via [withTimeouts]. [appVersion] (when non-blank) is sent as
     *  `X-Orgo-App-Version` on every request. Null ⇒ no header. */
    constructor(baseUrl: String, appVersion: String? = null) : this(
        baseUrl = baseUrl,
        client = OkHttpClient.Builder().apply {
            // Blank and null versions both skip the interceptor, so no empty header is ever sent.
            if (!appVersion.isNullOrBlank()) {
                // An application interceptor runs once per call, and header() replaces rather than
                // appends, so retries and redirects keep exactly one version header.
                addInterceptor { chain ->
                    chain.proceed(
                        chain.request().newBuilder()
                            .header(HEADER_APP_VERSION, appVersion)
                            .build()
                    )
                }
            }
        }
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    )

    /** The underlying OkHttp client, so other callers can share its connection pool/interceptors. */
    val httpClient: OkHttpClient
        get() = client

    /** The (read, write, call) timeouts in milliseconds actually configured on the OkHttp client. */
    internal val timeoutsMillis: Triple<Int, Int, Int>
        get() = Triple(
            client.readTimeoutMillis,
            client.writeTimeoutMillis,
            client.callTimeoutMillis
        )

    /** A sibling bound to [baseUrl] sharing this transport's appVersion interceptor but with the
     *  read/write timeout set to [requestSeconds] and the whole-call timeout to [callSeconds].
     *  Cheap — shares the connection pool. */
    fun withTimeouts(requestSeconds: Long, callSeconds: Long): OrgoHttp {
        // newBuilder() shares the connection pool, dispatcher and interceptors with this client;
        // only the timeouts differ.
        val tuned = client.newBuilder()
            .readTimeout(requestSeconds, TimeUnit.SECONDS)
            .writeTimeout(requestSeconds, TimeUnit.SECONDS)
            .callTimeout(callSeconds, TimeUnit.SECONDS)
            .build()
        // The private constructor keeps the tuned client as-is, so the appVersion interceptor
        // carried over by newBuilder() is not added twice.
        return OrgoHttp(baseUrl, tuned)
    }

    /** POST `<baseUrl><path>` with a JSON [body] (empty when null). [bearer] appends
     *  `Authorization: Bearer ...`; [proxyKey] appends `X-Orgo-Proxy-Key`. */
    suspend fun post(
        path: String,
        body: JSONObject? = null,
        bearer: String? = null,
        proxyKey: String? = null
    ): HttpResponse {
        val url = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        // A null body still sends an empty application/json body, because OkHttp's post() requires
        // a non-null body.
        val jsonBody = (body?.toString() ?: "").toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url(url).post(jsonBody).apply {
            if (bearer != null) header(HEADER_AUTHORIZATION, "Bearer $bearer")
            if (proxyKey != null) header(HEADER_PROXY_KEY, proxyKey)
        }.build()
        return execute(request)
    }

    suspend fun get(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        bearer: String? = null,
        proxyKey: String? = null
    ): HttpResponse {
        // toHttpUrl() throws IllegalArgumentException on a malformed URL, before any request is
        // made, and that is not mapped to OrgoNetworkException.
        val baseHttpUrl = (baseUrl.trimEnd('/') + "/" + path.trimStart('/')).toHttpUrl()
        val url = baseHttpUrl.newBuilder().apply {
            // addQueryParameter encodes each key and value; duplicate keys are kept as repeated
            // parameters in list order.
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        val request = Request.Builder().url(url).get().apply {
            if (bearer != null) header(HEADER_AUTHORIZATION, "Bearer $bearer")
            if (proxyKey != null) header(HEADER_PROXY_KEY, proxyKey)
        }.build()
        return execute(request)
    }

    /**
     * PUT `<baseUrl><path>` with a JSON [body] and an optional `Authorization: Bearer` header.
     */
    suspend fun put(path: String, body: JSONObject, bearer: String? = null): HttpResponse {
        val url = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        val jsonBody = body.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url(url).put(jsonBody).apply {
            if (bearer != null) header(HEADER_AUTHORIZATION, "Bearer $bearer")
        }.build()
        return execute(request)
    }

    /**
     * DELETE `<baseUrl><path>` (no body) with an optional `Authorization: Bearer` header. A non-2xx
     * response is still returned as an [HttpResponse].
     */
    suspend fun delete(path: String, bearer: String? = null): HttpResponse {
        val url = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        val request = Request.Builder().url(url).delete().apply {
            if (bearer != null) header(HEADER_AUTHORIZATION, "Bearer $bearer")
        }.build()
        return execute(request)
    }

    /**
     * A generic verb+path call with an optional raw JSON body and extra request [headers].
     * [query] is appended to the URL as encoded query items. Without [jsonBody], POST/PUT/PATCH send
     * an empty JSON body and other methods send none; auth headers are appended like [post].
     * Returns the raw [HttpResponse] for the caller to decode.
     */
    suspend fun send(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        jsonBody: String? = null,
        bearer: String? = null,
        proxyKey: String? = null,
        headers: Map<String, String> = emptyMap()
    ): HttpResponse {
        // Unlike get(), a full http(s) path bypasses baseUrl here.
        val baseHttpUrl = urlFor(path).toHttpUrl()
        val url = baseHttpUrl.newBuilder().apply {
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        val body = when {
            jsonBody != null -> jsonBody.toRequestBody(JSON_MEDIA_TYPE)
            // OkHttp rejects POST, PUT and PATCH without a body, so an empty JSON body is
            // supplied; the match is case-sensitive.
            method == "POST" || method == "PUT" || method == "PATCH" ->
                "".toRequestBody(JSON_MEDIA_TYPE)
            else -> null
        }
        val request = Request.Builder().url(url).method(method, body).apply {
            if (bearer != null) header(HEADER_AUTHORIZATION, "Bearer $bearer")
            if (proxyKey != null) header(HEADER_PROXY_KEY, proxyKey)
            // Extra headers are applied last, so an entry with the same name replaces the
            // Authorization or proxy-key header set above.
            headers.forEach { (k, v) -> header(k, v) }
        }.build()
        return execute(request)
    }

    /** Resolve [path] against the base URL — a full http(s) URL is used verbatim; otherwise it joins
     *  the base URL. */
    fun urlFor(path: String): String =
        if (path.startsWith("https://") || path.startsWith("http://")) path
        else baseUrl.trimEnd('/') + "/" + path.trimStart('/')

    /** The lowercased host of [baseUrl]. */
    val host: String
        get() = baseUrl.toHttpUrl().host.lowercase()

    /**
     * Run [request] without blocking a thread, mapping any transport failure to
     * [OrgoNetworkException]. Uses OkHttp's Call.enqueue bridged to a suspend coroutine.
     */
    private suspend fun execute(request: Request): HttpResponse =
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call, so an abandoned request doesn't
            // keep its connection or callback thread busy.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // After cancellation OkHttp still reports a failure; resuming a cancelled
                    // continuation would throw, so only an active one is resumed.
                    if (cont.isActive) cont.resumeWithException(OrgoNetworkException(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // use() closes the response even if reading the body throws, returning the
                        // connection to the pool.
                        val http = response.use {
                            // The body is read in full on OkHttp's callback thread; a read failure
                            // here is an IOException and becomes OrgoNetworkException below.
                            val text = it.body.string()
                            HttpResponse(
                                status = it.code,
                                body = parseJson(text),
                                text = text,
                                headers = it.headers.associate { (k, v) -> k.lowercase() to v }
                            )
                        }
                        // The response was already read and closed; if the caller cancelled
                        // meanwhile, the result is dropped.
                        if (cont.isActive) cont.resume(http)
                    } catch (e: IOException) {
                        if (cont.isActive) cont.resumeWithException(OrgoNetworkException(e))
                    }
                }
            })
        }

    private companion object {
        /** Connect timeout (constant). */
        const val CONNECT_TIMEOUT_SECONDS = 10L
        /** Default request (read/write) timeout; [withTimeouts] overrides it. */
        const val REQUEST_TIMEOUT_SECONDS = 60L
        const val HEADER_AUTHORIZATION = "Authorization"
        const val HEADER_PROXY_KEY = "X-Orgo-Proxy-Key"
        const val HEADER_APP_VERSION = "X-Orgo-App-Version"
        val JSON_MEDIA_TYPE = "application/json".toMediaType()

        /**
         * An empty body, as from DELETE or 204, also fails to parse and gives null.
         */
        fun parseJson(text: String): JSONObject? = try {
            JSONObject(text)
        } catch (e: Exception) {
            null // Non-JSON body (e.g. an HTML error page) — json stays null, rawBody is available.
        }
    }
}
