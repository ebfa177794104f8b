package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.awaitStatusAndText
import ai.zallavel.core.net.HostWording
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SecureStore

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

open class MediaServerServiceBase(
    val keychainService: String,
    secure: SecureStore,
    client: OkHttpClient? = null,
    /** Optional override for where the API key comes from. Null → the managed keystore. */
    private val apiKeySource: ((String) -> String?)? = null,
) {

    private val keys = ApiKeyStore(secure)
    private val rawSecure = secure
    val client: OkHttpClient = client ?: OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    // Cached trash scores, one map per key; empty until filled.
    val trashScoresCache: MutableMap<String, Map<String, Int>> = HashMap()

    fun url(
        serverURL: String,
        path: String,
        query: List<Pair<String, String?>> = emptyList(),
    ): HttpUrl? {
        // [path] is appended to [serverURL] as plain text. A trailing "/" on the server URL
        // therefore gives a double slash, and an unparseable result returns null.
        val base = (serverURL + path).toHttpUrlOrNull() ?: return null
        if (query.isEmpty()) return base
        val b = base.newBuilder()
        // Null-valued pairs are skipped, so optional parameters can be passed without filtering
        // them first.
        for ((k, v) in query) if (v != null) b.addQueryParameter(k, v)
        return b.build()
    }

    /** Build an authed request. [json] (if non-null) is sent as a JSON body with [method]. */
    fun request(
        url: HttpUrl,
        apiKey: String,
        method: String = "GET",
        json: Any? = null,
        timeoutSeconds: Long? = null,
    ): Request {
        val b = Request.Builder().url(url).header("X-Api-Key", apiKey)
        if (json != null) {
            b.header("Content-Type", "application/json")
            b.method(method, json.toString().toRequestBody(JSON_MEDIA_TYPE))
        } else when (method) {
            "GET" -> b.get()
            "DELETE" -> b.delete()
            else -> b.method(method, ByteArray(0).toRequestBody(null))
        }
        // The per-call timeout rides on a request tag; [send] honours it by deriving a client with the
        // matching timeouts.
        if (timeoutSeconds != null) b.tag(Timeout::class.java, Timeout(timeoutSeconds))
        return b.build()
    }

    /** Execute and return (status, body text). */
    suspend fun send(request: Request, using: OkHttpClient = client): ArrResponse {
        val timeout = request.tag(Timeout::class.java)
        // A per-request timeout derives a client from [using] with newBuilder, so the same
        // connection pool and dispatcher are kept. The shared client is never changed. A tag of 10
        // gives a 10 s connect, read and write limit for that call alone.
        val c = if (timeout != null) using.newBuilder()
            .connectTimeout(timeout.seconds, TimeUnit.SECONDS)
            .readTimeout(timeout.seconds, TimeUnit.SECONDS)
            .writeTimeout(timeout.seconds, TimeUnit.SECONDS)
            .build() else using
        return c.newCall(request).awaitStatusAndText().let { (code, text) -> ArrResponse(code, text) }
    }

    class Timeout(val seconds: Long)

    // ── Shared app operations ───────────────────────

    /**
     * Stores the connection's API key. A credential-store write that is refused throws so the caller
     * can tell the user.
     */
    fun saveAPIKey(apiKey: String, connectionId: String) {
        if (!keys.save(connectionId, apiKey)) {
            throw IntegrationError.Unknown(
                "Failed to save API key to ${HostWording.theSecureStore} (status: write refused)"
            )
        }
    }

    // Runs on Dispatchers.IO: a credential-store read is blocking I/O.
    suspend fun getAPIKey(connectionId: String): String = withContext(Dispatchers.IO) {
        // An installed key source wins, and the store is not consulted when it is present. Only
        // the store path can raise MissingAPIKey.
        apiKeySource?.invoke(connectionId) ?: (keys.read(connectionId) ?: throw IntegrationError.MissingAPIKey)
    }

    /** Read the stored key back for verification, off-thread. A missing or empty key throws MissingAPIKey. */
    private suspend fun readAPIKeyFromStore(connectionId: String): String = withContext(Dispatchers.IO) {
        // When a key source is installed, verify against it. Otherwise read the raw secure store, not [keys].
        apiKeySource?.invoke(connectionId) ?: rawSecure.read(connectionId)
            ?.takeIf { it.isNotEmpty() }
            ?: throw IntegrationError.MissingAPIKey
    }

    /** Delete the stored API key for [connectionId]. */
    fun deleteAPIKey(connectionId: String) {
        keys.delete(connectionId)
    }

    suspend fun saveAPIKeyVerified(apiKey: String, connectionId: String) {
        saveAPIKey(apiKey, connectionId)
        try {
            // The read-back goes through the raw secure store rather than [keys], so the check
            // looks at what was actually persisted, not at what [keys] returns.
            val readBack = readAPIKeyFromStore(connectionId)
            if (readBack != apiKey) {
                AppLogger.warning("API key verification failed: mismatch for $keychainService connection $connectionId")
                throw IntegrationError.Unknown("API key verification failed. The stored value does not match.")
            }
            AppLogger.info("API key verified for $keychainService connection $connectionId")
        } catch (e: IntegrationError) {
            AppLogger.error("Keychain: Failed to verify API key for $keychainService connection $connectionId: ${e.message}")
            throw e
        }
    }

    /**
     * Subclasses can change the prefix for the reachability probe. The other endpoints in this
     * class hard-code "/api/v3".
     */
    open val apiBasePath: String get() = "/api/v3"

    /** Non-empty ⇒ the reachability probe verifies the `appName` field of `/system/status` equals it
     *  (case-insensitive). Empty ⇒ any responding server passes. */
    open val expectedAppName: String get() = ""

    /**
     * Whether the server's download clients are unusable, judged from the `/downloadclient/testall` probe.
     * Returns null when the URL is invalid, the request fails, or the response can't be read.
     */
    suspend fun downloadClientIsUnusable(serverURL: String, apiKey: String): Boolean? {
        val u = url(serverURL, "/api/v3/downloadclient/testall") ?: return null
        val req = Request.Builder().url(u)
            .header("X-Api-Key", apiKey)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .post(ByteArray(0).toRequestBody(JSON_MEDIA_TYPE))
            .tag(Timeout::class.java, Timeout(10))
            .build()
        return try {
            val r = send(req)
            // 400 is let through as well as 2xx: the probe can answer 400 with the per-client
            // results in the body, and those results are what decide usability.
            if (!r.isSuccess && r.status != 400) return null
            // Every element must parse; one that doesn't gives null.
            val arr = r.jsonArray() ?: return null
            val results = (0 until arr.length()).map { i ->
                val o = arr.optJSONObject(i) ?: return null
                val failures = o.optJSONArray("validationFailures").objects().map { f ->
                    DownloadClientProbe.Failure(f.optString("severity", ""), f.optString("errorMessage", ""))
                }
                // An element without a readable `isValid` counts as valid; only its failures can
                // then mark the client unusable.
                DownloadClientProbe.Result(o.optBoolOrNull("isValid") ?: true, failures)
            }
            DownloadClientProbe.saysClientIsUnusable(results)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Probe reachability. Tries `/system/status` once; returns true only on success (and, when [expectedAppName]
     * is set, a matching `appName`). An IO failure throws [IntegrationError.ConnectionFailed]; a 401 throws
     * [IntegrationError.AuthenticationFailed]; any other failure status returns false.
     */
    open suspend fun testConnection(serverURL: String, apiKey: String): Boolean {
        val u = url(serverURL, "$apiBasePath/system/status") ?: throw IntegrationError.InvalidURL
        val req = Request.Builder().url(u)
            .header("X-Api-Key", apiKey).header("Accept", "application/json")
            .get().tag(Timeout::class.java, Timeout(10)).build()
        // Only IOException maps to ConnectionFailed. Other exceptions from [send] propagate
        // unchanged.
        val r = try {
            send(req)
        } catch (e: IOException) {
            throw IntegrationError.ConnectionFailed
        }
        // The 401 check comes before the success check so that a bad key is reported as an
        // authentication failure rather than as an unreachable server.
        if (r.status == 401) throw IntegrationError.AuthenticationFailed
        if (!r.isSuccess) return false
        // With an empty [expectedAppName], any 2xx passes without the body being parsed.
        if (expectedAppName.isNotEmpty() && !responseContainsApp(r.body, expectedAppName)) return false
        return true
    }

    /** Fetch the instance's quality profiles, mapped to the app model. Throws ConnectionFailed on a non-2xx. */
    suspend fun fetchQualityProfiles(serverURL: String, connectionId: String): List<QualityProfile> {
        val apiKey = getAPIKey(connectionId)
        val u = url(serverURL, "/api/v3/qualityprofile") ?: throw IntegrationError.InvalidURL
        val r = send(request(u, apiKey))
        if (!r.isSuccess) throw IntegrationError.ConnectionFailed
        return (r.jsonArray() ?: throw IntegrationError.Unknown("The quality profiles could not be read.")).objects()
            .map { QualityProfile.fromJson(it) }
    }

    /** Fetch the instance's root folders. Throws ConnectionFailed on a non-2xx. */
    suspend fun fetchRootFolders(serverURL: String, connectionId: String): List<RootFolder> {
        val apiKey = getAPIKey(connectionId)
        val u = url(serverURL, "/api/v3/rootfolder") ?: throw IntegrationError.InvalidURL
        val r = send(request(u, apiKey))
        if (!r.isSuccess) throw IntegrationError.ConnectionFailed
        return (r.jsonArray() ?: throw IntegrationError.Unknown("The root folders could not be read.")).objects()
            .map { RootFolder.fromJson(it) }
    }

    /** Ensure a root folder exists at [path], returning the existing one or creating it. The duplicate check
     * strips a trailing "/" from both the existing and the requested path; the POST sends [path] as given.
     * Throws ConnectionFailed on a failed POST. */
    suspend fun ensureRootFolder(path: String, serverURL: String, connectionId: String): RootFolder {
        val existing = fetchRootFolders(serverURL, connectionId)
        val normalizedPath = path.removeSuffix("/")
        // The comparison strips one trailing "/". For example, "/data/tv/" matches an existing
        // "/data/tv" and returns that folder instead of POSTing a duplicate.
        existing.firstOrNull { it.path.removeSuffix("/") == normalizedPath }?.let { return it }
        val apiKey = getAPIKey(connectionId)
        val u = url(serverURL, "/api/v3/rootfolder") ?: throw IntegrationError.InvalidURL
        val r = send(request(u, apiKey, "POST", JSONObject().put("path", path)))
        if (!r.isSuccess) throw IntegrationError.ConnectionFailed
        return RootFolder.fromJson(r.jsonObject() ?: throw IntegrationError.ConnectionFailed)
    }

    /** Look up an existing tag by label (case-insensitive) without creating it; null when absent.
     * Throws ConnectionFailed on a failed GET. */
    suspend fun existingTagId(name: String, serverURL: String, connectionId: String): Int? {
        val apiKey = getAPIKey(connectionId)
        val u = url(serverURL, "/api/v3/tag") ?: throw IntegrationError.InvalidURL
        val r = send(request(u, apiKey))
        if (!r.isSuccess) throw IntegrationError.ConnectionFailed
        val tags = r.jsonArray().objects().map { Tag.fromJson(it) }
        // Both sides are lowercased, so "Anime" and "anime" resolve to the same tag. The first
        // match in server order wins.
        return tags.firstOrNull { it.label.lowercase() == name.lowercase() }?.id
    }

    /** Resolve a tag id by label, creating it if it doesn't exist (case-insensitive). Throws ConnectionFailed on failure. */
    suspend fun getOrCreateTag(name: String, serverURL: String, connectionId: String): Int {
        val apiKey = getAPIKey(connectionId)
        val u = url(serverURL, "/api/v3/tag") ?: throw IntegrationError.InvalidURL
        val get = send(request(u, apiKey))
        if (!get.isSuccess) throw IntegrationError.ConnectionFailed
        val tags = get.jsonArray().objects().map { Tag.fromJson(it) }
        // Between the GET and the POST another client may create the same label, and nothing here
        // prevents that race.
        tags.firstOrNull { it.label.lowercase() == name.lowercase() }?.let { return it.id }
        val created = send(request(u, apiKey, "POST", JSONObject().put("label", name)))
        if (!created.isSuccess) throw IntegrationError.ConnectionFailed
        return Tag.fromJson(created.jsonObject() ?: throw IntegrationError.ConnectionFailed).id
    }

    /** Map a library-add response status to success or a typed error. Returns normally on 2xx. */
    fun handleAddResponse(response: ArrResponse, serviceName: String) {
        when {
            // The when branches are ordered. 409 and 400 must be checked before the generic
            // non-success branch, otherwise they would surface as AddFailed.
            response.status == 409 -> throw IntegrationError.ItemAlreadyExists
            response.status == 400 -> {
                val body = response.body
                val low = body.lowercase()
                // Only the phrase check is lowercased. The validator names are matched
                // case-sensitively against the raw body.
                val isDuplicate = "already been added" in low ||
                    "SeriesExistsValidator" in body || "MovieExistsValidator" in body
                if (isDuplicate) {
                    AppLogger.info("Item already exists in library: $serviceName prevented a duplicate add")
                    throw IntegrationError.ItemAlreadyExists
                }
                AppLogger.error("$serviceName 400 error: $body")
                throw IntegrationError.AddFailed(400)
            }
            !response.isSuccess -> {
                AppLogger.error("$serviceName error (${response.status}): ${response.body}")
                throw IntegrationError.AddFailed(response.status)
            }
            else -> Unit
        }
    }

    companion object {
        val JSON_MEDIA_TYPE = "application/json".toMediaType()

        /** True when the `/system/status` body's `appName` equals [expectedName] (case-insensitive). */
        fun responseContainsApp(body: String, expectedName: String): Boolean {
            // A body that is not a JSON object, or one with no `appName`, yields false rather than
            // throwing.
            val appName = runCatching { JSONObject(body).optStringOrNull("appName") }.getOrNull() ?: return false
            return appName.lowercase() == expectedName.lowercase()
        }
    }
}
