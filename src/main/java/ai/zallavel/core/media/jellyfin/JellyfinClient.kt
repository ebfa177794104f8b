package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.MediaHttpResponse
import ai.zallavel.core.net.HostWording
import java.time.Instant
import org.json.JSONObject

/**
 * Jellyfin talked to by plain HTTP through [MediaHttp], no Jellyfin
 * library and no generated client, so the surface is exactly the paths
 * used below. Every endpoint hangs off [baseUrl].
 *
 * The public system information is asked WITHOUT a key; everything else
 * is asked WITH the key in Jellyfin's own authorization header. The key is
 * fetched from [apiKeySource] for each request and leaves only as that
 * header, never in a URL.
 */
class JellyfinClient(
    val baseUrl: String,
    private val http: MediaHttp,
    private val requestTimeout: Double = URL_REQUEST_TIMEOUT,
    private val apiKeySource: suspend () -> String,
) {
    /**
     * The key is read from [keychain] just in time, per request; if it
     * cannot be read the request fails with [Failure.NoKey] and is not sent.
     */
    constructor(baseUrl: String, serverId: String, http: MediaHttp, keychain: JellyfinKeychain) : this(
        baseUrl = baseUrl,
        http = http,
        requestTimeout = URL_REQUEST_TIMEOUT,
        apiKeySource = { keychain.readKey(serverId) },
    )

    /** `System/Info/Public`, asked without the key. */
    suspend fun publicInfo(): JellyfinPublicInfo {
        val json = parseObject(get(path = "System/Info/Public", authenticated = false).text)
            ?: throw Failure.InvalidResponse(what = "System/Info/Public")
        val id = json.str(key = "Id")
        // The server id is required and must be non-empty; name and version fall back to empty
        // strings instead.
        if (id.isNullOrEmpty()) {
            throw Failure.InvalidResponse(what = "System/Info/Public")
        }
        return JellyfinPublicInfo(
            serverId = id,
            serverName = json.str(key = "ServerName") ?: "",
            version = json.str(key = "Version") ?: "",
        )
    }

    /** `Library/VirtualFolders` — the authenticated library enumeration. */
    suspend fun virtualFolders(): List<JellyfinLibrary> {
        val array = parseArray(get(path = "Library/VirtualFolders", authenticated = true).text)
            ?: throw Failure.InvalidResponse(what = "Library/VirtualFolders")
        val entries = array.objects()
            ?: throw Failure.InvalidResponse(what = "Library/VirtualFolders")
        // One entry missing Name or ItemId fails the whole enumeration rather than dropping that
        // library.
        return entries.map { entry ->
            JellyfinLibrary(
                name = entry.str(key = "Name")
                    ?: throw Failure.InvalidResponse(what = "Library/VirtualFolders"),
                itemId = entry.str(key = "ItemId")
                    ?: throw Failure.InvalidResponse(what = "Library/VirtualFolders"),
                collectionType = entry.str(key = "CollectionType"),
                locations = entry.strings(key = "Locations") ?: emptyList(),
                options = entry.obj(key = "LibraryOptions") ?: JSONObject(),
            )
        }
    }

    /**
     * The read-only audit: one report per library, naming the problems
     * [JellyfinReadOnlyCheck] finds in its options. Only reads.
     */
    suspend fun readOnlyReport(): JellyfinReadOnlyReport {
        val libraries = virtualFolders().map { library ->
            JellyfinReadOnlyReport.Library(
                name = library.name,
                problems = JellyfinReadOnlyCheck.problems(options = library.options),
            )
        }
        return JellyfinReadOnlyReport(libraries = libraries)
    }

    /**
     * One movie or show: the library listing asked for a single item,
     * Movies and Series only, with its `Path`.
     */
    suspend fun firstItem(): JellyfinItem {
        val query = listOf(
            "recursive" to "true",
            "limit" to "1",
            "includeItemTypes" to "Movie,Series",
            "fields" to "Path",
        )
        val envelope = parseObject(get(path = "Items", authenticated = true, query = query).text)
            ?: throw Failure.InvalidResponse(what = "Items")
        val entries = envelope.objects(key = "Items")
            ?: throw Failure.InvalidResponse(what = "Items")
        // An empty Items list is a distinct failure, NoItems, so an empty server is told apart
        // from an unreadable answer.
        val first = entries.firstOrNull()
            ?: throw Failure.NoItems()
        return JellyfinItem(
            id = first.str(key = "Id")
                ?: throw Failure.InvalidResponse(what = "Items"),
            name = first.str(key = "Name")
                ?: throw Failure.InvalidResponse(what = "Items"),
            path = first.str(key = "Path"),
        )
    }

    /**
     * Every entry of the given [kinds] in the node's libraries, read
     * recursively in pages of [pageSize], with provider ids and paths.
     *
     * When [userId] is given the listing carries THAT user's data
     * (`enableUserData` + `userId`). [playedOnly] and [resumableOnly]
     * narrow the listing with Jellyfin's `IsPlayed` and `IsResumable`
     * filters.
     */
    suspend fun libraryEntries(
        kinds: List<JellyfinLibraryEntry.Kind>,
        userId: String? = null,
        playedOnly: Boolean = false,
        resumableOnly: Boolean = false,
        pageSize: Int = 1_000,
    ): List<JellyfinLibraryEntry> {
        val result = mutableListOf<JellyfinLibraryEntry>()
        // Ids already read are kept so an entry that slides onto the next page is added once only.
        val seen = mutableSetOf<String>()
        var startIndex = 0
        while (true) {
            val query = mutableListOf(
                "recursive" to "true",
                "includeItemTypes" to kinds.joinToString(",") { it.raw },
                "fields" to "ProviderIds,Path",
                "enableImages" to "false",
                "sortBy" to "DateCreated,SortName",
                "startIndex" to startIndex.toString(),
                "limit" to pageSize.toString(),
            )
            if (userId != null) {
                query.add("userId" to userId)
                query.add("enableUserData" to "true")
            }
            val filters = listOfNotNull(
                if (playedOnly) "IsPlayed" else null,
                if (resumableOnly) "IsResumable" else null,
            )
            if (filters.isNotEmpty()) {
                query.add("filters" to filters.joinToString(","))
            }
            val envelope = parseObject(get(path = "Items", authenticated = true, query = query).text)
            val entries = envelope?.objects(key = "Items")
            val total = envelope?.int(key = "TotalRecordCount")
            if (entries == null || total == null) {
                throw Failure.InvalidResponse(what = "Items")
            }
            for (entry in entries) {
                // Entries without an id are skipped and never counted, so a page holding one would
                // also trip the distinct-count check above.
                val entryId = entry.str(key = "Id") ?: continue
                if (entryId in seen) continue
                seen.add(entryId)
                // An entry counts toward seen even when fromJson rejects it, so the distinct check
                // measures what the server sent, not what was kept.
                JellyfinLibraryEntry.fromJson(row = entry)?.let(result::add)
            }
            // The index advances by the raw page size, duplicates included, so it tracks the
            // server's offsets; seen.size is checked separately below.
            startIndex += entries.size
            // Counting distinct ids, not just the total: the pages address
            // the shelf by index, so entries shifting between pages while
            // the library is read show up as a mismatch.
            if (startIndex >= total) {
                // A shift between pages either repeats an entry (seen stays short of total) or
                // skips one; both land here rather than returning a silently incomplete list.
                // Example: total 2500, pages of 1000, one item added at the front mid-read repeats
                // an id, so seen ends at 2499 and the read fails.
                if (seen.size != total) {
                    throw Failure.InvalidResponse(
                        what = "Items (read ${seen.size} distinct of $total; the library " +
                            "changed while it was read)",
                    )
                }
                break
            }
            // An empty page before the total is reached stops the read.
            if (entries.isEmpty()) {
                // Without this, a server that reports a total larger than it ever returns would
                // loop forever, since startIndex would never move.
                throw Failure.InvalidResponse(
                    what = "Items (stopped at $startIndex of $total)",
                )
            }
        }
        return result
    }

    /** The node's accounts. A read with the key. */
    suspend fun users(): List<JellyfinUser> {
        val array = parseArray(get(path = "Users", authenticated = true).text)
            ?: throw Failure.InvalidResponse(what = "Users")
        val entries = array.objects()
            ?: throw Failure.InvalidResponse(what = "Users")
        return entries.map(JellyfinUser::fromJson)
    }

    /** Creates a new account with the given name and password. */
    suspend fun createUser(name: String, password: String): JellyfinUser {
        val body = JSONObject()
            .put("Name", name)
            .put("Password", password)
        val json = parseObject(
            send(method = "POST", path = "Users/New", body = body).text,
        ) ?: throw Failure.InvalidResponse(what = "Users/New")
        return JellyfinUser.fromJson(json = json)
    }

    /**
     * The account's current record, policy included, or null when
     * Jellyfin answers 404 for it. Any other HTTP failure is thrown.
     */
    suspend fun userRecord(id: String): Pair<JellyfinUser, JSONObject>? {
        val json = try {
            parseObject(get(path = "Users/$id", authenticated = true).text)
                ?: throw Failure.InvalidResponse(what = "Users/$id")
        } catch (error: Failure.Http) {
            if (error.code == 404) return null
            throw error
        }
        val policy = json.obj(key = "Policy")
            ?: throw Failure.InvalidResponse(what = "Users/$id")
        return JellyfinUser.fromJson(json = json) to policy
    }

    /** Writes one account's policy: the policy object POSTed to `Users/{id}/Policy`. */
    suspend fun setPolicy(userId: String, policy: JSONObject) {
        send(method = "POST", path = "Users/$userId/Policy", body = policy)
    }

    /**
     * Authorizes a Quick Connect code for the given user. The code and the
     * user id travel as query parameters; no body is sent.
     */
    suspend fun authorizeQuickConnect(code: String, userId: String) {
        send(
            method = "POST",
            path = "QuickConnect/Authorize",
            query = listOf("code" to code, "userId" to userId),
        )
    }

    /** Removes one account. */
    suspend fun deleteUser(id: String) {
        send(method = "DELETE", path = "Users/$id")
    }

    /** Marks one item played for one account, optionally with the date it was played. */
    suspend fun markPlayed(itemId: String, userId: String, date: Instant? = null) {
        val query = mutableListOf("userId" to userId)
        date?.let { query.add("datePlayed" to JellyfinDate.string(it)) }
        send(method = "POST", path = "UserPlayedItems/$itemId", query = query)
    }

    /** Sets one account's resume position of an item, in ticks. */
    suspend fun setPlaybackPosition(itemId: String, userId: String, ticks: Long) {
        val body = JSONObject().put("PlaybackPositionTicks", ticks)
        send(
            method = "POST",
            path = "UserItems/$itemId/UserData",
            query = listOf("userId" to userId),
            body = body,
        )
    }

    /**
     * Jellyfin's remote metadata search for a title, asked by its TMDB/TVDB
     * ids as the `ProviderIds` inside `SearchInfo`, with disabled providers
     * included. A broken shape is thrown, never read as "no candidates".
     */
    suspend fun remoteSearch(
        kind: JellyfinLibraryIndex.Title.Kind,
        ids: MediaProviderIds,
        itemId: String,
    ): List<JellyfinRemoteSearchResult> {
        val providerIds = JSONObject()
        // Provider ids are sent as strings; a title with neither id sends an empty ProviderIds
        // object.
        ids.tmdb?.let { providerIds.put("Tmdb", it.toString()) }
        ids.tvdb?.let { providerIds.put("Tvdb", it.toString()) }
        val path = "Items/RemoteSearch/" +
            if (kind == JellyfinLibraryIndex.Title.Kind.MOVIE) "Movie" else "Series"
        val body = JSONObject()
            .put("SearchInfo", JSONObject().put("ProviderIds", providerIds))
            .put("ItemId", itemId)
            .put("IncludeDisabledProviders", true)
        val array = parseArray(
            send(method = "POST", path = path, body = body).text,
        ) ?: throw Failure.InvalidResponse(what = path)
        // An array holding anything but objects is thrown as unreadable, never read as zero
        // candidates.
        return (array.objects() ?: throw Failure.InvalidResponse(what = path))
            .map(::JellyfinRemoteSearchResult)
    }

    /**
     * Applies one remote-search result verbatim — the object remote-search
     * returned, POSTed back as the body, with `replaceAllImages=false` so
     * the item's images are kept.
     */
    suspend fun applyRemoteSearch(itemId: String, result: JellyfinRemoteSearchResult) {
        send(
            method = "POST",
            path = "Items/RemoteSearch/Apply/$itemId",
            query = listOf("replaceAllImages" to "false"),
            body = result.raw,
        )
    }

    /**
     * The id of the next episode of a series for one account, or null when
     * there is none or the next one is a virtual entry.
     */
    suspend fun nextUp(seriesId: String, userId: String): String? {
        val query = listOf(
            "seriesId" to seriesId,
            "userId" to userId,
            "enableResumable" to "true",
            "limit" to "1",
            "enableImages" to "false",
            "enableUserData" to "false",
        )
        val json = parseObject(get(path = "Shows/NextUp", authenticated = true, query = query).text)
            ?: throw Failure.InvalidResponse(what = "Shows/NextUp")
        val items = json.objects(key = "Items")
            ?: throw Failure.InvalidResponse(what = "Shows/NextUp")
        val first = items.firstOrNull() ?: return null
        // A virtual next-up entry has no file behind it, so it is reported as no next episode
        // rather than an id to play.
        if (first.str(key = "LocationType") == "Virtual") return null
        // An empty id is treated the same as a missing one: the answer is thrown as unreadable,
        // not returned.
        return first.str(key = "Id")?.takeIf { it.isNotEmpty() }
            ?: throw Failure.InvalidResponse(what = "Shows/NextUp")
    }

    /** One catalog entry by id, with the same shaping as [libraryEntries]; null when there is none. */
    suspend fun entry(id: String): JellyfinLibraryEntry? {
        val query = listOf("ids" to id, "fields" to "ProviderIds,Path")
        val envelope = parseObject(get(path = "Items", authenticated = true, query = query).text)
            ?: throw Failure.InvalidResponse(what = "Items")
        val entries = envelope.objects(key = "Items")
            ?: throw Failure.InvalidResponse(what = "Items")
        // Only the first match of the ids filter is read; fromJson may still return null for an
        // entry it cannot shape.
        val entry = entries.firstOrNull() ?: return null
        return JellyfinLibraryEntry.fromJson(row = entry)
    }

    // --- transport -----------------------------------------------------------

    private suspend fun get(
        path: String,
        authenticated: Boolean,
        query: List<Pair<String, String>> = emptyList(),
    ): MediaHttpResponse {
        // Accept is always sent; the Authorization header is added only for authenticated reads,
        // which keeps the key out of the public info request.
        var headers = mapOf("Accept" to "application/json")
        if (authenticated) {
            headers = headers + ("Authorization" to authorizationValue(key = key()))
        }
        val response = http.get(
            url = http.url(base = endpoint(baseUrl = baseUrl, path = path), query = query),
            headers = headers,
            timeoutSeconds = requestTimeout,
        )
        check(response = response, path = path)
        return response
    }

    private suspend fun send(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: JSONObject? = null,
    ): MediaHttpResponse {
        // Every write carries the key; there is no unauthenticated send.
        val headers = mapOf(
            "Accept" to "application/json",
            "Authorization" to authorizationValue(key = key()),
        )
        val response = http.send(
            method = method,
            url = http.url(base = endpoint(baseUrl = baseUrl, path = path), query = query),
            headers = headers,
            json = body,
            timeoutSeconds = requestTimeout,
        )
        check(response = response, path = path)
        return response
    }

    /**
     * The key is fetched before every request, so a key removed or replaced in the keychain takes
     * effect on the next call.
     */
    private suspend fun key(): String = try {
        apiKeySource()
    } catch (error: Exception) {
        // Cancellation must propagate as is; only other failures to read the key become NoKey, and
        // the request is then never sent.
        rethrowIfCancelled(error)
        throw Failure.NoKey()
    }

    sealed class Failure(message: String) : Exception(message) {
        class Http(val code: Int) : Failure(message = "Jellyfin answered HTTP $code")
        class InvalidResponse(val what: String) : Failure(message = "Jellyfin's answer to $what could not be read")
        class NoKey : Failure(message = "There is no Jellyfin API key on this ${HostWording.deviceNoun}")
        class NoItems : Failure(message = "Jellyfin has no movies or shows in its libraries yet")
        class Unauthorized : Failure(message = "Jellyfin refused ZallaVel's API key (401). It may have been revoked in Jellyfin's dashboard.")
        class KeyNotStored(val status: Int) : Failure(
            message = "${HostWording.theSecureStoreCapitalized} did not keep " +
                "ZallaVel's Jellyfin key (status $status)",
        )

        class KeyNotRemoved(val status: Int) : Failure(
            message = "${HostWording.theSecureStoreCapitalized} did not remove " +
                "ZallaVel's Jellyfin key (status $status)",
        )

        // Failures compare by their exact type and message.
        override fun equals(other: Any?): Boolean =
            other is Failure && other.javaClass == javaClass && other.message == message

        /**
         * Hashing the message alone stays consistent with equals, which also requires equal
         * messages.
         */
        override fun hashCode(): Int = message?.hashCode() ?: 0
    }

    companion object {
        /** The default per-request timeout handed to [MediaHttp]. */
        const val URL_REQUEST_TIMEOUT: Double = 60.0

        fun endpoint(baseUrl: String, path: String): String =
            "${baseUrl.trimEnd('/')}/$path"

        /** A client that uses the given [key] as it is, without a keychain. */
        fun withUnstoredKey(key: String, baseUrl: String, http: MediaHttp): JellyfinClient = JellyfinClient(
            baseUrl = baseUrl,
            http = http,
            requestTimeout = URL_REQUEST_TIMEOUT,
            apiKeySource = { key },
        )

        /** The public system information of an address, asked without any key. */
        suspend fun publicInfo(
            baseUrl: String,
            http: MediaHttp,
            timeout: Double = URL_REQUEST_TIMEOUT,
        ): JellyfinPublicInfo = JellyfinClient(
            baseUrl = baseUrl,
            http = http,
            requestTimeout = timeout,
            apiKeySource = { throw Failure.NoKey() },
        ).publicInfo()

        /**
         * The key sits inside the quoted Token field of Jellyfin's MediaBrowser header; it is
         * inserted as is, without escaping.
         */
        fun authorizationValue(key: String): String = "MediaBrowser Client=\"ZallaVel\", Token=\"$key\""

        fun check(response: MediaHttpResponse, path: String) {
            // 401 is checked before the general success test so a refused key gets its own failure
            // instead of a bare Http(401).
            if (response.status == 401) throw Failure.Unauthorized()
            if (!response.isSuccess) throw Failure.Http(code = response.status)
        }
    }
}
