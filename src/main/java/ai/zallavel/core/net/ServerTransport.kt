package ai.zallavel.core.net

import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.math.pow
import kotlin.random.Random

/**
 * Authenticated, transient-failure-tolerant access to the server path API, sitting between the
 * path-blind [OrgoHttp] and its callers: it attaches the current bearer token, classifies the
 * result, and retries recoverable failures.
 *
 * It owns no endpoint paths and no domain meaning — callers supply method, path, and body.
 *
 * When no session exists the request is sent without Authorization.
 *
 * Transport resilience: an *idempotent* ([isIdempotentMethod]) request is retried up to
 * maxAttempts with exponential backoff plus jitter across transport failures and transient HTTP
 * statuses (5xx, 429). A non-idempotent request never retries a transport failure or a 5xx, because
 * the mutation may already have applied — resending could apply it twice — so its first such failure
 * surfaces immediately.
 */
class ServerTransport(
    private val http: OrgoHttp,
    private val tokens: ServerTokenSource,
    /** Device connectivity, checked before each attempt so a request made while offline fails fast.
     * Defaults to always-connected. */
    private val isConnected: () -> Boolean = { true }
) {
    /** The underlying path-blind HTTP layer. */
    internal val orgoHttp: OrgoHttp
        get() = http

    val baseUrl: String get() = http.baseUrl

    /** A sibling transport sharing the same base URL and token source but with its own timeouts. */
    fun withTimeouts(requestSeconds: Long, callSeconds: Long): ServerTransport =
        ServerTransport(http.withTimeouts(requestSeconds, callSeconds), tokens, isConnected)

    /**
     * The retrying entry point. The bearer is minted before the first attempt and re-minted on every
     * later one; a transport failure, a 429 or a 5xx backs off and tries again (the latter two only
     * when [idempotent]); a refusal ([isRefusal]) renews the token once and returns the replay made
     * with the renewed token; any other 2xx–4xx response is returned verbatim.
     *
     * [idempotent] defaults to true only for inherently idempotent verbs (GET/HEAD/PUT/DELETE — see
     * [isIdempotentMethod]); for POST/PATCH it defaults to false, so such a call makes exactly one
     * attempt: a transport failure is rethrown and a 5xx surfaces as
     * [ServerRetryException.ServerError].
     *
     * @return the first successful or 4xx response (or the last 429 once attempts run out); throws
     *   the last error otherwise.
     */
    suspend fun perform(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        jsonBody: String? = null,
        label: String = "",
        maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
        /** Attach a bearer (re-minted per attempt) and renew once on a refusal. */
        authorized: Boolean = true,
        /** Caller headers attached to every attempt. */
        headers: Map<String, String> = emptyMap(),
        /** Whether re-sending this request is safe. Defaults by verb: a GET (or HEAD/PUT/DELETE) may
         * retry; a POST/PATCH must not retry on a transport failure or a 5xx. */
        idempotent: Boolean = isIdempotentMethod(method)
    ): HttpResponse {
        // When authorized is true but no session exists, this is null. The request then goes out
        // without Authorization, and the refusal path is skipped because bearer stays null.
        var authorization: String? = if (authorized) tokens.authorizationHeader() else null
        var lastError: Exception? = null
        // A Retry-After the server sent with the previous attempt (only ever a 429 we are about to
        // retry). Consumed once at the next backoff, then cleared.
        var backOffFor: Double? = null
        // Set once the token has been renewed after a refusal.
        var renewed = false
        for (attempt in 0 until maxAttempts) {
            // Cooperative cancellation: a cancelled caller must abandon the retry loop.
            currentCoroutineContext().ensureActive()
            // From the second attempt on, re-mint the bearer; keep the previous one if none is available.
            if (attempt > 0 && authorized) {
                // If minting fails on a later attempt, the previous bearer is kept rather than
                // sending the request unauthenticated.
                tokens.authorizationHeader()?.let { authorization = it }
            }
            // Fail fast while offline rather than waiting for a transport timeout.
            if (!isConnected()) {
                AppLogger.warning("[${label.ifEmpty { path }}] Network unavailable: skipping request (attempt ${attempt + 1}/$maxAttempts)")
                // The offline check runs on every attempt, so losing connectivity during backoff
                // aborts the remaining attempts with NetworkUnavailable and discards lastError.
                throw ServerRetryException.NetworkUnavailable()
            }
            try {
                val response = send(method, path, query, jsonBody, authorization, headers)
                // The server refused a bearer we sent (401, or the 403 stale-household-claim variant)
                // and we have not renewed yet: renew once and return the replay with the new token.
                val bearer = authorization
                // A snapshot of authorization gives a stable non-null value for the check and the
                // renewal call.
                if (!renewed && bearer != null && isRefusal(response)) {
                    renewed = true
                    // Renewal happens at most once per perform call, even across attempts. If
                    // renewal yields no token, the refused response is returned as is and is not
                    // retried.
                    val renewedToken = tokens.renewAfterRejection(bearer) ?: return response
                    AppLogger.warning("[${label.ifEmpty { path }}] HTTP ${response.status}, retrying with a renewed token: ${response.text.take(PREVIEW_CHARS)}")
                    authorization = "Bearer $renewedToken"
                    // The replay is sent once and returned whatever its status. Its 5xx or
                    // transport failure bypasses the retry loop and its idempotency checks, so a
                    // second refusal is never renewed again.
                    return send(method, path, query, jsonBody, authorization, headers)
                }
                when {
                    // A rate-limit is a transient 429, not a genuine 4xx: back off and retry.
                    response.status == HTTP_TOO_MANY_REQUESTS -> {
                        AppLogger.warning("[${label.ifEmpty { path }}] HTTP 429 rate limited (attempt ${attempt + 1}/$maxAttempts)")
                        // When the 429 comes on the last attempt, the response is returned, not
                        // thrown. Callers therefore see a 429 status instead of a ServerError.
                        if (attempt == maxAttempts - 1) return response
                        // Honor a bounded Retry-After on the following backoff only.
                        backOffFor = retryAfterSeconds(response.header("Retry-After"))
                        lastError = ServerRetryException.ServerError(HTTP_TOO_MANY_REQUESTS, "rate limited")
                    }
                    // Every 2xx–4xx that is neither a refusal nor a 429 is final. Redirects (3xx)
                    // and statuses outside 200..599 take the else branch as errors.
                    response.status in SUCCESS_OR_CLIENT_ERROR -> return response
                    // A 5xx may be transient; retry it only for an idempotent call.
                    else -> {
                        val preview = response.text.take(PREVIEW_CHARS)
                        AppLogger.warning("[${label.ifEmpty { path }}] HTTP ${response.status} (attempt ${attempt + 1}/$maxAttempts): $preview")
                        if (!idempotent) {
                            // A non-idempotent 5xx is thrown on its first occurrence, because the
                            // mutation may already have applied.
                            throw ServerRetryException.ServerError(response.status, preview)
                        }
                        lastError = ServerRetryException.ServerError(response.status, preview)
                    }
                }
            } catch (e: OrgoNetworkException) {
                // A cancellation translated into an OrgoNetworkException must propagate as
                // cancellation, not be retried.
                currentCoroutineContext().ensureActive()
                // Log the cause when there is one, so the real failure is diagnosable.
                AppLogger.warning("[${label.ifEmpty { path }}] Request failed (attempt ${attempt + 1}/$maxAttempts): ${e.cause?.message ?: e.message}")
                // A non-idempotent mutation may already have applied: never resend it.
                if (!idempotent) {
                    throw e
                }
                // Only the most recent failure is kept. An earlier ServerError is replaced by a
                // later transport failure, and the reverse is also true.
                lastError = e
            }
            // Back off before the next attempt (skipped after the last). A Retry-After from a 429
            // replaces the jittered exponential backoff for that one wait.
            if (attempt < maxAttempts - 1) {
                // Attempt 0 waits 1–1.5 s and attempt 1 waits 2–2.5 s, so the default three
                // attempts spend at most about 4 s in backoff. A bounded Retry-After replaces this
                // sum for one wait, so the jitter is not added on top of the server's value.
                val wait = backOffFor ?: (2.0.pow(attempt) + Random.nextDouble(0.0, MAX_JITTER_SECONDS))
                backOffFor = null
                delay((wait * MILLIS_PER_SECOND).toLong())
            }
        }
        // The fallback applies only when no attempt ran, for example when maxAttempts is zero or
        // negative. Any run that reaches this line after at least one attempt has already set
        // lastError.
        throw lastError
            ?: ServerRetryException.ServerError(0, "All $maxAttempts attempts exhausted")
    }

    /**
     * Send once with the current authorization header, renewing and replaying once on a refusal
     * via [authorizedAs]. Never retried.
     */
    suspend fun authorized(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        jsonBody: String? = null,
        label: String = "",
        headers: Map<String, String> = emptyMap()
    ): HttpResponse {
        // No session ⇒ send without Authorization.
        val authorization = tokens.authorizationHeader() ?: return send(method, path, query, jsonBody, null, headers)
        // The bearer fetched here is the one renewal is asked to replace, so the source can tell
        // whether it already rotated.
        return authorizedAs(authorization, method, path, query, jsonBody, label, headers)
    }

    /**
     * Send a request carrying an explicit [authorization] header value, then, on a refusal
     * ([isRefusal]), renew the token and replay once with the renewed bearer. When renewal yields no
     * token the refused response is returned as is.
     */
    suspend fun authorizedAs(
        authorization: String,
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        jsonBody: String? = null,
        label: String = "",
        headers: Map<String, String> = emptyMap()
    ): HttpResponse {
        val response = send(method, path, query, jsonBody, authorization, headers)
        if (!isRefusal(response)) return response
        // The refused value is passed so the token source can decide how to renew. A null result
        // means the refusal itself is returned.
        val renewedToken = tokens.renewAfterRejection(authorization) ?: return response
        AppLogger.warning("[${label.ifEmpty { path }}] HTTP ${response.status}, retrying with a renewed token: ${response.text.take(PREVIEW_CHARS)}")
        // Renewal yields a bare token, so the scheme prefix is added here, matching the shape of
        // the header minted in perform.
        return send(method, path, query, jsonBody, "Bearer $renewedToken", headers)
    }

    private suspend fun send(
        method: String,
        path: String,
        query: List<Pair<String, String>>,
        jsonBody: String?,
        authorization: String?,
        headers: Map<String, String>
    ): HttpResponse {
        // The bearer rides as a header; null means no Authorization header is sent.
        val allHeaders = if (authorization != null) headers + (HEADER_AUTHORIZATION to authorization) else headers
        // The caller may pass its own Authorization header. When a bearer is present it overrides
        // that header, because the right operand of map plus wins.
        return http.send(method, path, query, jsonBody, headers = allHeaders)
    }

    companion object {
        /** Default attempt count for [perform]. */
        const val DEFAULT_MAX_ATTEMPTS = 3

        /** Verbs that are inherently idempotent. POST/PATCH are not — their outcome on a transport
         * failure is ambiguous, so they must not be blindly retried. */
        private val IDEMPOTENT_METHODS = setOf("GET", "HEAD", "PUT", "DELETE")

        /**
         * Whether [method] is safe to retry blindly (an idempotent verb). The [perform] default:
         * a GET/PUT may retry on a transport failure or a 5xx; a POST/PATCH makes exactly one attempt.
         * Case-insensitive.
         */
        fun isIdempotentMethod(method: String): Boolean =
            method.uppercase() in IDEMPOTENT_METHODS

        /**
         * Honor a 429's `Retry-After` (in seconds), capped at [MAX_RETRY_AFTER_SECONDS]. Returns
         * null for an absent, negative, NaN or non-numeric value.
         */
        fun retryAfterSeconds(header: String?): Double? {
            // The header is read only as a plain number of seconds. The HTTP-date form gives null,
            // and a normal backoff is used instead.
            val seconds = header?.trim()?.toDoubleOrNull() ?: return null
            if (seconds.isNaN() || seconds < 0) return null
            // The cap keeps one server hint from blocking the caller for long; for example, "120"
            // becomes 30.0.
            return minOf(seconds, MAX_RETRY_AFTER_SECONDS)
        }

        /**
         * The range is inclusive, so 499 is final and 500 retries.
         */
        private val SUCCESS_OR_CLIENT_ERROR = 200..499

        private const val MAX_JITTER_SECONDS = 0.5
        private const val MILLIS_PER_SECOND = 1000.0
        /**
         * This limits how much of the response body is logged in warnings.
         */
        private const val PREVIEW_CHARS = 200

        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val HTTP_FORBIDDEN = 403

        private const val HTTP_UNAUTHORIZED = 401

        /** Response header carrying the server's stable error code. */
        const val HEADER_ERROR_CODE = "X-Orgo-Error-Code"

        /** The error code of the one 403 that is treated as a refusal of a stale session. */
        private const val STALE_HOUSEHOLD_CLAIM = "stale_household_claim"

        /**
         * Rate limiting is checked before the 2xx–4xx range so that 429 is retried rather than
         * returned as a client error.
         */
        private const val HTTP_TOO_MANY_REQUESTS = 429

        /** The ceiling on a `Retry-After` wait, in seconds. */
        const val MAX_RETRY_AFTER_SECONDS = 30.0

        /** The HTTP refusal [perform] and [authorizedAs] renew and replay on: a 401, or a 403
         * carrying the [STALE_HOUSEHOLD_CLAIM] code. */
        fun isRefusal(response: HttpResponse): Boolean =
            isRefusal(response.status, response.header(HEADER_ERROR_CODE))

        /** Pure refusal predicate (status + the stable error-code header) for call sites that
         * hold no [HttpResponse]. */
        fun isRefusal(status: Int, errorCode: String?): Boolean =
            status == HTTP_UNAUTHORIZED ||
                (status == HTTP_FORBIDDEN && errorCode == STALE_HOUSEHOLD_CLAIM)
    }
}
