/*
 * Talks to a Prowlarr server through its /api/v1 REST API, relying on MediaServerServiceBase for
 * API key lookup by connection id, URL and request building, and sending. The fetch methods read
 * indexers and indexer schemas, and addIndexer posts a filled-in copy of a schema.
 * probeLocalService looks for an instance on localhost. verifyIntegrationHealth chains key lookup,
 * testConnection and fetchIndexers into a list of readable issues, stopping early when the key or
 * the server is missing.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.HostWording
import ai.zallavel.core.secure.SecureStore
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CancellationException

class ProwlarrService(
    secure: SecureStore,
    client: OkHttpClient? = null,
    apiKeySource: ((String) -> String?)? = null,
) : MediaServerServiceBase(
    keychainService = "com.orgo.prowlarr",
    secure = secure,
    client = client,
    apiKeySource = apiKeySource,
) {
    override val expectedAppName: String
        get() = "Prowlarr"

    override val apiBasePath: String
        get() = "/api/v1"

    /**
     * Returns the base URL of the first candidate port that answers with a status from 200 to 401,
     * or null. A non-success answer in that range, such as 401, is accepted without reading the
     * body. A successful answer counts only when its body names the expected app.
     */
    suspend fun probeLocalService(): String? {
        for (port in listOf(9696)) {
            val base = "http://localhost:$port"
            val statusUrl = "$base$apiBasePath/system/status".toHttpUrlOrNull() ?: continue
            // The Timeout is attached as a tag keyed by its class, so it travels with this one
            // request.
            val request = Request.Builder().url(statusUrl).get()
                .tag(MediaServerServiceBase.Timeout::class.java, MediaServerServiceBase.Timeout(5L))
                .build()
            val response = try {
                send(request)
            } catch (_: IOException) {
                // A failed connection just moves on to the next port.
                continue
            }
            if (response.status !in 200..401) continue
            if (!response.isSuccess || responseContainsApp(response.body, expectedAppName)) {
                return base
            }
        }
        return null
    }

    suspend fun fetchIndexers(serverURL: String, connectionId: String): List<ProwlarrIndexer> {
        val key = getAPIKey(connectionId)
        val url = url(serverURL, "$apiBasePath/indexer") ?: throw IntegrationError.InvalidURL
        val request = request(url, key).acceptingJson()
        val response = send(request)
        if (!response.isSuccess) throw IntegrationError.ConnectionFailed
        return try {
            // A JSON parse failure becomes IntegrationError.Unknown, while a non-success status
            // has already become ConnectionFailed.
            JSONArray(response.body).objects().map { ProwlarrIndexer.fromJson(it) }
        } catch (_: JSONException) {
            throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
        }
    }

    suspend fun fetchIndexerSchemas(serverURL: String, connectionId: String): List<JSONObject> {
        val key = getAPIKey(connectionId)
        val url = url(serverURL, "$apiBasePath/indexer/schema") ?: throw IntegrationError.InvalidURL
        val request = request(url, key).acceptingJson()
        val response = send(request)
        if (!response.isSuccess) throw IntegrationError.ConnectionFailed
        // When the body gives no array, the result is empty rather than an error.
        val array = response.jsonArray() ?: return emptyList()
        val objects = ArrayList<JSONObject>(array.length())
        for (i in 0 until array.length()) {
            // Any entry that isn't an object makes the whole result empty.
            val obj = array.opt(i) as? JSONObject ?: return emptyList()
            objects.add(obj)
        }
        return objects
    }

    suspend fun addIndexer(
        schema: JSONObject,
        serverURL: String,
        connectionId: String,
        priority: Int = 25,
    ): Unit {
        val key = getAPIKey(connectionId)
        val url = url(serverURL, "$apiBasePath/indexer") ?: throw IntegrationError.InvalidURL
        // Copy the schema and fill in the fields a new indexer needs.
        val mutable = JSONObject(schema.toString())
        mutable.put("enable", true)
        mutable.put("id", 0)
        mutable.put("priority", priority)
        // Only an Int of 1 or more is kept. A missing value, 0, or a value held as another type,
        // such as a Long or a String, falls back to 0 and is then replaced by 1.
        val profileId = mutable.opt("appProfileId") as? Int ?: 0
        if (profileId < 1) mutable.put("appProfileId", 1)
        val request = request(url, key, method = "POST", json = mutable).acceptingJson()
        val response = send(request)
        // 409 is checked before isSuccess so a duplicate gets its own error instead of AddFailed.
        if (response.status == 409) throw IntegrationError.ItemAlreadyExists
        if (!response.isSuccess) {
            AppLogger.warning("Prowlarr addIndexer failed (${response.status}): ${response.body}")
            throw IntegrationError.AddFailed(response.status)
        }
    }

    /**
     * An empty list means healthy. A missing key or an unreachable server each return a single
     * issue at once, so the indexer check runs only after both pass.
     */
    suspend fun verifyIntegrationHealth(connection: ProwlarrConnection): List<String> {
        val issues = mutableListOf<String>()
        val baseURL = connection.serverURL
        val cid = connection.id

        val apiKey = try {
            getAPIKey(cid)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            issues.add("Prowlarr API key not found in ${HostWording.theSecureStore}")
            return issues
        }

        val reachable = try {
            testConnection(baseURL, apiKey)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        if (!reachable) {
            issues.add("Prowlarr is not reachable at $baseURL")
            return issues
        }

        try {
            val indexers = fetchIndexers(baseURL, cid)
            if (indexers.isEmpty()) {
                issues.add("No indexers configured in Prowlarr")
            } else if (indexers.none { it.enable == true }) {
                issues.add("All Prowlarr indexers are disabled")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            issues.add("Could not fetch Prowlarr indexers: ${e.message ?: e.toString()}")
        }

        if (issues.isEmpty()) {
            AppLogger.info("Integration health check: Prowlarr reachable, indexers configured")
        } else {
            for (issue in issues) AppLogger.warning("Integration health: $issue")
        }
        return issues
    }

    /**
     * The request is rebuilt with the Accept header set, replacing any earlier value.
     */
    private fun Request.acceptingJson(): Request =
        newBuilder().header("Accept", "application/json").build()
}
