/*
 * Stand-in for Prowlarr (API v1), the indexer manager the app drives through arr.ProwlarrService
 * and arr.ProwlarrAppLinkClient: system status, indexers and their schemas, and the Applications
 * that link Prowlarr to Radarr and Sonarr. Its application test really calls the linked server's
 * /api/v3/system/status with the given key, as Prowlarr does. In-memory state that requests
 * change.
 */
package ai.zallavel.stubs

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class ProwlarrStub(apiKey: String = "prowlarr-stub-key") : ArrStubServer("Prowlarr", apiKey, "/api/v1") {

    val indexers = Table()
    val applications = Table()

    init {
        route("GET", "system/status") { ok(JSONObject().put("appName", appName).put("version", "stub")) }
        route("GET", "indexer") { ok(indexers.all()) }
        route("GET", "indexer/schema") {
            // One Generic Torznab schema stands in for the whole catalogue of indexer definitions
            // that Prowlarr returns.
            ok(JSONArray().put(JSONObject().put("id", 0).put("implementation", "Torznab").put("name", "Generic Torznab")
                .put("enable", false).put("fields", JSONArray().put(JSONObject().put("name", "baseUrl").put("value", "")))))
        }
        route("POST", "indexer") { c ->
            val o = c.json()
            if (indexers.rows.values.any { it.optString("name") == o.optString("name") }) {
                return@route Reply(409, badRequest("Should be unique").text)
            }
            // The new indexer is saved without being tested, whereas Prowlarr tests an indexer's
            // connection before saving it.
            created(indexers.insert(o))
        }
        route("GET", "applications") { ok(applications.all()) }
        // Only Radarr and Sonarr schemas are offered, while Prowlarr also lists other applications
        // such as Lidarr and Readarr.
        route("GET", "applications/schema") { ok(JSONArray(listOf("Radarr", "Sonarr").map(::schema))) }
        route("POST", "applications/test") { c -> test(c.json())?.let { Reply(400, it.toString()) } ?: ok("") }
        route("POST", "applications") { c ->
            val o = c.json()
            test(o)?.let { return@route Reply(400, it.toString()) }
            created(applications.insert(o))
        }
        route("PUT", "applications/{id}") { c ->
            if (applications[c.id()] == null) return@route notFound()
            val o = c.json().put("id", c.id())
            test(o)?.let { return@route Reply(400, it.toString()) }
            applications.rows[c.id()] = o
            Reply(202, o.toString())
        }
        start()
    }

    /** Seeds an indexer. */
    fun addIndexer(name: String, enable: Boolean = true) = synchronized(lock) {
        indexers.insert(JSONObject().put("name", name).put("enable", enable).put("implementation", "Torznab"))
    }

    private fun schema(implementation: String): JSONObject = JSONObject()
        .put("id", 0).put("implementation", implementation).put("name", "").put("syncLevel", "fullSync")
        .put("fields", JSONArray(listOf("prowlarrUrl", "baseUrl", "apiKey").map { JSONObject().put("name", it).put("value", "") }))

    private fun field(app: JSONObject, name: String): String? {
        val fields = app.optJSONArray("fields") ?: return null
        return (0 until fields.length()).map { fields.getJSONObject(it) }.firstOrNull { it.optString("name") == name }
            ?.optString("value")?.takeIf { it.isNotBlank() }
    }

    /** Null when the linked server answers its status with the key; else Prowlarr's failure list. */
    private fun test(app: JSONObject): JSONArray? {
        fun failure(property: String, message: String) =
            JSONArray().put(JSONObject().put("propertyName", property).put("errorMessage", message).put("isWarning", false).put("severity", "error"))
        val baseUrl = field(app, "baseUrl") ?: return failure("BaseUrl", "Base URL is required")
        val key = field(app, "apiKey") ?: return failure("ApiKey", "API Key is required")
        field(app, "prowlarrUrl") ?: return failure("ProwlarrUrl", "Prowlarr URL is required")
        val status = try {
            val conn = URI(baseUrl.trimEnd('/') + "/api/v3/system/status").toURL().openConnection() as HttpURLConnection
            conn.connectTimeout = 2000
            conn.readTimeout = 2000
            conn.setRequestProperty("X-Api-Key", key)
            conn.responseCode.also { conn.disconnect() }
        } catch (e: Exception) {
            return failure("BaseUrl", "Unable to complete application test, cannot connect to ${app.optString("implementation")}")
        }
        return when (status) {
            in 200..299 -> null
            401 -> failure("ApiKey", "Unable to complete application test, invalid API key")
            else -> failure("BaseUrl", "Unable to complete application test (HTTP $status)")
        }
    }
}
