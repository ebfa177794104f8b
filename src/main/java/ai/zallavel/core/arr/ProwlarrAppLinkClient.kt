package ai.zallavel.core.arr

import ai.zallavel.core.net.awaitStatusAndText
import ai.zallavel.core.net.networkDescription
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Adds a server as an Application in Prowlarr, or checks the ones of its type that are
 * already there, and confirms every write with Prowlarr's own test.
 */
class ProwlarrAppLinkClient(
    val prowlarrURL: String,
    private val prowlarrAPIKey: String,
    session: OkHttpClient? = null,
) {
    /**
     * The given client is extended and not changed. Every request gets a 30-second connect, read
     * and write timeout.
     */
    private val session: OkHttpClient = (session ?: OkHttpClient()).newBuilder()
        .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
        .build()

    /** Everything needed to add a server as an Prowlarr Application. */
    class Target(
        val implementation: String,
        /** The address Prowlarr should reach the server at. */
        val serverURL: String,
        val apiKey: String,
    )

    sealed class Outcome {
        /** The Application was saved after Prowlarr's test passed. */
        data object Linked : Outcome()
        /** Prowlarr already had one and its test passes. */
        data object AlreadyLinked : Outcome()
        /** Every Application of this type has sync switched off. Nothing is written. */
        data object SyncDisabled : Outcome()
        /** A full message, not a raw response body, ready to show verbatim. */
        data class Failed(val message: String) : Outcome()
    }

    /** One validation error from Prowlarr's test, with the property it was raised on. */
    data class TestFailure(val property: String, val message: String)

    /**
     * Links [target]: adds an Application when Prowlarr has none of its type, otherwise
     * checks the enabled ones. Cancellation propagates rather than being reported as a
     * failure.
     */
    suspend fun link(target: Target): Outcome = try {
        val applications = requestArray("applications")
        val existing = applications.filter { implementationIs(it, target.implementation) }
        if (existing.isEmpty()) {
            add(target, applications = applications)
        } else {
            enable(target, existing)
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Exception) {
        Outcome.Failed(failure.networkDescription())
    }

    /** Tests the enabled Applications; if none passes, rewrites the only one there is. */
    private suspend fun enable(target: Target, existing: List<JSONObject>): Outcome {
        // An Application whose syncLevel is missing or holds anything but "disabled" counts as
        // enabled.
        val enabled = existing.filter { it.opt("syncLevel") != "disabled" }
        if (enabled.isEmpty()) return Outcome.SyncDisabled

        for (app in enabled) {
            if (test(app) == null) return Outcome.AlreadyLinked
        }

        // Only reached when every enabled Application failed its test. With exactly one of them,
        // its saved fields are kept and only the addresses and key are rewritten; with several, it
        // is not clear which one to overwrite, so nothing is written.
        val app = enabled.firstOrNull()
        // opt returns a JSON number as parsed, so an id read as Long or Double is not an Int. The
        // entry is then treated as having no id and nothing is overwritten.
        val id = app?.opt("id") as? Int
        if (enabled.size != 1 || app == null || id == null) {
            return Outcome.Failed(
                "Prowlarr has ${enabled.size} ${target.implementation} entries and none of them work. " +
                    "Fix them in Prowlarr's Apps settings.",
            )
        }
        return write(target, app, method = "PUT", path = "applications/$id")
    }

    /** A new Application is Prowlarr's own template for the type, under a name not yet taken. */
    private suspend fun add(target: Target, applications: List<JSONObject>): Outcome {
        val schemas = requestArray("applications/schema")
        val schema = schemas.firstOrNull { implementationIs(it, target.implementation) }
            ?: return Outcome.Failed("This Prowlarr does not offer ${target.implementation} as an application.")

        // The schema is copied through a string round trip so that the put calls below do not
        // change the parsed schema list.
        val template = JSONObject(schema.toString())
        val taken = applications.mapNotNull { (it.opt("name") as? String)?.lowercase() }.toSet()
        var name = target.implementation
        var suffix = 2
        // Names are compared without case. For example, if "Sonarr" and "sonarr 2" are already
        // taken, the new name becomes "Sonarr 3".
        while (name.lowercase() in taken) {
            name = "${target.implementation} $suffix"
            suffix += 1
        }
        // An id of 0 marks a new record for the POST. Empty tags are set here because the
        // template's own tags are not used.
        template.put("id", 0)
        template.put("name", name)
        template.put("syncLevel", "fullSync")
        template.put("tags", JSONArray())

        return write(target, template, method = "POST", path = "applications")
    }

    /**
     * Saves [template] once Prowlarr's test passes. The server's address candidates are tried
     * first, with Prowlarr's first address; once the server is reachable, Prowlarr's own
     * address candidates are tried until the server can reach it.
     */
    private suspend fun write(target: Target, template: JSONObject, method: String, path: String): Outcome {
        val serverCandidates = addressCandidates(target.serverURL)
        val prowlarrCandidates = addressCandidates(prowlarrURL)
        val firstProwlarr = prowlarrCandidates.firstOrNull()
            ?: return Outcome.Failed("The Prowlarr address is not a valid URL.")

        var reachedServer: String? = null
        for (serverURL in serverCandidates) {
            val attempt = applying(target, serverURL, firstProwlarr, template)
            // A 2xx test answer saves this draft at once. A failure on BaseUrl means Prowlarr
            // could not reach the server at this address, so the next candidate is tried; any
            // other failure means the server answered, and that address is kept for the second
            // loop.
            val failure = test(attempt) ?: return save(attempt, method, path)
            if (!failure.property.equals("BaseUrl", ignoreCase = true)) {
                reachedServer = serverURL
                break
            }
        }
        val serverURL = reachedServer
            ?: return Outcome.Failed(
                if (serverCandidates.isEmpty()) {
                    "${target.implementation}'s address is not a valid URL."
                } else {
                    "Prowlarr itself can't reach ${target.serverURL}. Add an address it can reach in " +
                        "its Apps settings, then retry."
                },
            )

        // Prowlarr's first address is tried again here, because the first loop stopped on a
        // failure that was not about BaseUrl. The second loop is what tells whether that failure
        // was about Prowlarr's address, the key or something else.
        for (prowlarrURL in prowlarrCandidates) {
            val attempt = applying(target, serverURL, prowlarrURL, template)
            val failure = test(attempt) ?: return save(attempt, method, path)
            when {
                // The server can't reach Prowlarr at this address; try the next one.
                failure.property.equals("ProwlarrUrl", ignoreCase = true) -> continue
                // The server is reachable by this point, so a refused key is not an address problem.
                failure.property.equals("ApiKey", ignoreCase = true) ->
                    return Outcome.Failed(
                        "${target.implementation} refused its API key. Reconnect ${target.implementation}.",
                    )
                else -> return Outcome.Failed(failure.message)
            }
        }
        // Reached only when every Prowlarr address failed on ProwlarrUrl. The message names the
        // address as it was given, not the loop variable, since that variable is only in scope
        // inside the loop.
        return Outcome.Failed(
            "${target.implementation} can't reach Prowlarr at $prowlarrURL. " +
                "Add an address it can reach in Prowlarr's Apps settings, then retry.",
        )
    }

    private suspend fun save(body: JSONObject, method: String, path: String): Outcome {
        val (data, status) = send(path, method, body)
        return if (status in 200..299) {
            Outcome.Linked
        } else {
            val message = failures(data).firstOrNull()?.message ?: "Prowlarr refused the change ($status)."
            Outcome.Failed(message)
        }
    }

    /**
     * Returns null for a draft Prowlarr accepts, and the first failure of a 400. Any other
     * answer throws.
     */
    private suspend fun test(body: JSONObject): TestFailure? {
        val (data, status) = send("applications/test", "POST", body)
        if (status in 200..299) return null
        // A 400 with no readable failure in its body, or any other non-2xx status, ends the whole
        // link attempt through the catch in link, not through a retry.
        if (status != 400) throw LinkError.Unexpected(status)
        return failures(data).firstOrNull() ?: throw LinkError.Unexpected(status)
    }

    private suspend fun requestArray(path: String): List<JSONObject> {
        val (data, status) = send(path, "GET", null)
        if (status !in 200..299) throw LinkError.Unexpected(status)
        val array = try {
            JSONArray(data)
        } catch (_: JSONException) {
            // A JSON object where a list was asked for is unreadable; anything else is not JSON.
            throw if (runCatching { JSONObject(data) }.isSuccess) {
                LinkError.Unreadable
            } else {
                IOException("The data couldn't be read because it isn't in the correct format.")
            }
        }
        // A list holding any non-object item is rejected whole rather than filtered.
        return array.asObjectList() ?: throw LinkError.Unreadable
    }

    private suspend fun send(path: String, method: String, body: JSONObject?): Pair<String, Int> {
        val base = prowlarrURL.trim().trimEnd('/')
        val url = "$base/api/v1/$path".toHttpUrlOrNull() ?: throw LinkError.InvalidAddress

        val request = Request.Builder()
            .url(url)
            .header("X-Api-Key", prowlarrAPIKey)
            .header("Accept", "application/json")
            .apply {
                // A GET is sent with no body; OkHttp refuses a body on GET, and POST and PUT
                // always get one here.
                if (body != null) method(method, body.toString().toRequestBody(JSON)) else method(method, null)
            }
            .build()

        val (status, text) = session.newCall(request).awaitStatusAndText()
        // The pair is returned as text first and status second, the reverse of how
        // awaitStatusAndText hands them back.
        return text to status
    }

    sealed class LinkError(message: String) : Exception(message) {
        object InvalidAddress : LinkError("The Prowlarr address is not a valid URL.")
        object Unreadable : LinkError("Prowlarr sent an answer this app could not read.")
        class Unexpected(val status: Int) : LinkError("Prowlarr answered with an error ($status).")
    }

    companion object {
        private val JSON = "application/json".toMediaType()
        private const val REQUEST_TIMEOUT = 30L

        /**
         * Addresses Prowlarr may reach [serverURL] at, the given one first. A loopback
         * address also yields the same address on the container host aliases.
         */
        fun addressCandidates(serverURL: String): List<String> {
            // Both the hostname form and the bracketed IPv6 form are checked, because the host
            // that URI returns for an IPv6 literal keeps its brackets.
            val trimmed = serverURL.trim().trimEnd('/')
            val url = try {
                URI(trimmed)
            } catch (_: URISyntaxException) {
                return emptyList()
            }
            // A string with no scheme, such as "localhost:8989", gives no host here and yields no
            // candidates, so the caller reports it as not a valid URL.
            val host = url.host?.takeIf { it.isNotEmpty() } ?: return emptyList()
            if (host.lowercase(Locale.ROOT) !in listOf("localhost", "127.0.0.1", "::1", "[::1]")) {
                return listOf(trimmed)
            }
            val candidates = mutableListOf(trimmed)
            // Names a container uses to reach the machine it runs on.
            for (alias in listOf("host.docker.internal", "host.containers.internal")) {
                val rewritten = try {
                    // The raw parts are passed back unchanged. A port of -1, meaning none was
                    // given, stays absent in the result.
                    URI(
                        url.scheme,
                        url.rawUserInfo,
                        alias,
                        url.port,
                        url.rawPath,
                        url.rawQuery,
                        url.rawFragment,
                    ).toString()
                } catch (_: URISyntaxException) {
                    continue
                }
                candidates.add(rewritten)
            }
            return candidates
        }

        /**
         * [template] with the server's address and key and Prowlarr's own address filled in,
         * matched by field name. Other fields are kept as they are.
         */
        fun applying(target: Target, baseURL: String, prowlarrURL: String, template: JSONObject): JSONObject {
            // The template is copied so that each attempt starts from the same unfilled draft, and
            // earlier attempts leave nothing behind in it.
            val body = JSONObject(template.toString())
            val overrides = mapOf(
                "prowlarrUrl" to prowlarrURL,
                "baseUrl" to baseURL,
                "apiKey" to target.apiKey,
            )
            val fields = JSONArray()
            (template.opt("fields") as? JSONArray)?.asObjectList()?.forEach { field ->
                val name = field.opt("name") as? String
                val value = name?.let { overrides[it] }
                // Matching is exact and case-sensitive on the field name. A field with any other
                // name is put as the same object, not a copy.
                if (value != null) fields.put(JSONObject(field.toString()).put("value", value)) else fields.put(field)
            }
            body.put("fields", fields)
            return body
        }

        fun failures(data: String): List<TestFailure> {
            val entries = try {
                JSONArray(data).asObjectList()
            } catch (_: JSONException) {
                null
            } ?: return emptyList()

            return entries.mapNotNull { entry ->
                // Warnings are not failures.
                if (entry.opt("isWarning") == true) return@mapNotNull null
                if ((entry.opt("severity") as? String)?.lowercase() == "warning") return@mapNotNull null
                // An entry without an errorMessage string is dropped. A missing propertyName
                // becomes "", which matches none of the property checks in write.
                val message = entry.opt("errorMessage") as? String ?: return@mapNotNull null
                TestFailure(
                    property = entry.opt("propertyName") as? String ?: "",
                    message = message,
                )
            }
        }

        private fun JSONArray.asObjectList(): List<JSONObject>? =
            (0 until length()).map { opt(it) as? JSONObject ?: return null }

        private fun implementationIs(application: JSONObject, implementation: String): Boolean {
            val value = application.opt("implementation") as? String
            return value?.equals(implementation, ignoreCase = true) == true
        }
    }
}
