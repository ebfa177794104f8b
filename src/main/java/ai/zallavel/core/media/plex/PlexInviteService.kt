package ai.zallavel.core.media.plex

import ai.zallavel.core.household.PlexInviter
import ai.zallavel.core.household.PlexShareStatus
import ai.zallavel.core.household.PlexSharedAccount
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.MediaHttpResponse
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * Plex-owned sharing of our OWN server through plex.tv:
 * `POST api/servers/{machineId}/shared_servers` shares the server with a plex.tv account
 * identified by EMAIL, which sends the household member a native Plex library invite.
 *
 * Every credential comes in through a lambda and is re-read on each call; the Plex token appears
 * only in a header, and no log line contains the token, the email or the plex.tv host. The HTTP
 * seam is [PlexTransport].
 */
class PlexInviteService(
    private val transport: PlexTransport,
    private val clientIdentifier: PlexClientIdentifier,
    private val platform: String,
    private val server: () -> PlexServer?,
    private val accountToken: () -> String?,
    private val librarySectionIds: () -> List<Int>,
    private val connected: () -> Boolean,
    private val baseUrl: String = PLEX_TV,
    private val settingsPlace: String = "Settings > Integrations"
) : PlexInviter {

    /** Wires every seam from the live [PlexService] + the transport. */
    constructor(
        plex: PlexService,
        transport: PlexTransport,
        clientIdentifier: PlexClientIdentifier,
        platform: String,
        baseUrl: String = PLEX_TV,
    ) : this(
        baseUrl = baseUrl,
        transport = transport,
        clientIdentifier = clientIdentifier,
        platform = platform,
        server = { plex.selectedServer.value },
        accountToken = { plex.currentAuthToken },
        librarySectionIds = { plex.libraries.value.mapNotNull { it.key.toIntOrNull() } },
        connected = { plex.connectionState.value.isConnected }
    )

    /**
     * Both lambdas are read again on each access, so this value follows the live connection and
     * selected server.
     */
    override val canInvite: Boolean get() = connected() && server() != null

    /**
     * A blank server name is reported as null.
     */
    override val serverName: String? get() = server()?.name?.ifBlank { null }

    /**
     * Share our own Plex server with [email]'s plex.tv account. Resolves the token (server token
     * preferred, account token otherwise), fetches the sections + machineIdentifier from plex.tv,
     * then POSTs the share. HTTP 422 (already shared / invited) is NON-fatal. Any other non-2xx
     * throws [PlexInviteException.invalidResponse].
     */
    override suspend fun inviteFriend(email: String) {
        // The server is read once per call, so the token and id below come from the same snapshot.
        val s = server() ?: throw PlexInviteException.noServerInfo(settingsPlace)
        val token = s.accessToken ?: accountToken()
            ?: throw PlexInviteException.noAuthToken(settingsPlace)
        val machineId = s.id
        // Machine id and section ids reported by plex.tv override the local ones when available.
        var realMachineId = machineId
        var sectionIds: List<Int>? = null

        AppLogger.info("[PlexInvite] Sending invite to a household member")
        // The same headers are reused for the section lookup and the POST, so both carry the same
        // token.
        val tokenHeaders = inviteHeaders(token)
        // Capture the section set + machineIdentifier from plex.tv; failures keep the local values.
        runCatching {
            // The lookup always uses the local server id, even though a plex.tv machineIdentifier
            // may replace it in the POST body below.
            transport.get(url("api/servers/$machineId"), tokenHeaders)
        }.getOrNull()?.takeIf { it.status == 200 }?.let { resource ->
            runCatching { PlexMediaContainer.secureXmlDocument(resource.bytes) }.getOrNull()?.let { doc ->
                elements(doc.documentElement, "Server").firstOrNull()
                    ?.getAttribute("machineIdentifier")?.let { if (it.isNotEmpty()) realMachineId = it }
                // An empty <Section> list becomes null, so the local library ids are used instead
                // of sharing zero sections.
                sectionIds = elements(doc.documentElement, "Section")
                    .mapNotNull { it.getAttribute("id").toIntOrNull() }
                    .ifEmpty { null }
            }
        }
        // When plex.tv gives no sections, local library keys that are not integers are dropped,
        // and an empty list is still sent.
        val ids = sectionIds ?: librarySectionIds()

        val body = JSONObject()
            .put("server_id", realMachineId)
            .put(
                "shared_server",
                JSONObject()
                    .put("library_section_ids", JSONArray(ids))
                    .put("invited_email", email)
            )
            .put(
                "sharing_settings",
                JSONObject()
                    .put("allowSync", "0")
                    .put("allowCameraUpload", "0")
                    .put("allowChannels", "0")
                    .put("filterMovies", "")
                    .put("filterTelevision", "")
                    .put("filterMusic", "")
            )

        val resp = try {
            // The POST path uses the local machine id, while the body carries realMachineId; the
            // two differ only when plex.tv reported another machineIdentifier.
            transport.send(
                "POST",
                url("api/servers/$machineId/shared_servers"),
                tokenHeaders + mapOf("Accept" to "application/json"),
                json = body
            )
        } catch (t: PlexTransport.NotActive) {
            // NotActive is rethrown unchanged so callers can tell an inactive transport apart from
            // a network failure; the generic catch below would otherwise wrap it.
            throw t
        } catch (e: Exception) {
            throw PlexInviteException.networkError(e)
        }

        when {
            // isSuccess covers any 2xx status, not just 200.
            resp.isSuccess -> AppLogger.info("[PlexInvite] Invite sent (HTTP ${resp.status})")
            // A 422 is returned when the member is already invited or shared, so a repeated invite
            // for the same email completes without throwing.
            resp.status == 422 ->
                AppLogger.info("[PlexInvite] Member is already invited or shared (HTTP 422)")
            else -> {
                // Only the status is logged, never the email or the token.
                AppLogger.error("[PlexInvite] Invite failed: HTTP ${resp.status}")
                throw PlexInviteException.invalidResponse(resp.status)
            }
        }
    }

    /**
     * Undo [inviteFriend]'s library share for [email]. Lists
     * `api/servers/{machineId}/shared_servers`, finds the share for [email], and DELETEs it through
     * the transport's revocation path. Best-effort: returns false if there is no server, no token,
     * the list fails, no share matches, or the delete fails.
     */
    override suspend fun revokeLibraryShare(email: String): Boolean {
        val (token, machineId) = credentials() ?: return false
        val headers = baseHeaders(token)

        // Listing and deleting both go through revocationSend; any exception here counts as a
        // failed list and makes the call return false.
        val list = runCatching {
            transport.revocationSend("GET", url("api/servers/$machineId/shared_servers"), headers)
        }.getOrNull()
        if (list == null || list.status != 200) {
            AppLogger.warning(
                "[PlexInvite] Could not list Plex shares to revoke a member's share " +
                    "(HTTP ${list?.status ?: "none"})"
            )
            return false
        }
        // Emails match case-insensitively and the first match wins when plex.tv lists the same
        // email more than once.
        val shareId = parseShares(list.bytes)
            .firstOrNull { it.email.equals(email, ignoreCase = true) }?.id
        // A matching share whose id attribute is absent parses as an empty string, which is
        // treated the same as no match so no DELETE goes to the collection path.
        if (shareId.isNullOrEmpty()) {
            AppLogger.info("[PlexInvite] No Plex share for that member to revoke")
            return false
        }

        val delete = runCatching {
            transport.revocationSend(
                "DELETE", url("api/servers/$machineId/shared_servers/$shareId"), headers
            )
        }.getOrNull()
        return if (delete?.isSuccess == true) {
            AppLogger.info("[PlexInvite] Revoked a member's Plex library share")
            true
        } else {
            AppLogger.warning(
                "[PlexInvite] Revoking a member's Plex share failed " +
                    "(HTTP ${delete?.status ?: "none"})"
            )
            false
        }
    }

    /**
     * Resolve [email]'s library-share state from plex.tv. An accepted share (`acceptedAt > 0`) is
     * joined and carries `allLibraries`; a share with no `acceptedAt` is emailed but NOT yet
     * accepted → Pending; no share → NotShared. Any credential or network failure falls back to
     * NotShared so a degraded probe never over-claims "in".
     */
    override suspend fun shareStatus(email: String): PlexShareStatus {
        // Every failure, including NotActive, reads as NotShared, so a failed probe never reports
        // a member as joined or pending.
        val shares = try {
            listSharedServers()
        } catch (e: Exception) {
            return PlexShareStatus.NotShared
        }
        val match = shares.firstOrNull { it.email.equals(email, ignoreCase = true) }
            ?: return PlexShareStatus.NotShared
        // isAccepted needs acceptedAt to parse as a number above zero; a missing, zero or
        // non-numeric value reads as Pending.
        return if (match.isAccepted) {
            PlexShareStatus.Accepted(match.allLibraries)
        } else {
            PlexShareStatus.Pending
        }
    }

    /**
     * Every shared (invited / joined) Plex account on our server that has an email. Failures of
     * the underlying list propagate as [PlexInviteException] (or [PlexTransport.NotActive]).
     */
    override suspend fun sharedAccounts(): List<PlexSharedAccount> =
        listSharedServers()
            .filter { it.email.isNotEmpty() }
            .map { PlexSharedAccount(it.id, it.email, it.username, it.isAccepted) }

    /**
     * List our server's shares: `GET api/servers/{machineId}/shared_servers` with
     * `X-Plex-Token`. On the 200 XML contract each `<SharedServer>` carries `id`, `email`,
     * `username`, `acceptedAt` (>0 = accepted), and `allLibraries`. Throws for a missing
     * credential/server, a network error, or a non-200 status.
     */
    private suspend fun listSharedServers(): List<Share> {
        // A missing token is reported as missing server info here, unlike inviteFriend, which
        // reports noAuthToken.
        val (token, machineId) = credentials() ?: throw PlexInviteException.noServerInfo(settingsPlace)
        val resp = try {
            // A 15.0 timeout is passed only on this listing call; the other requests use the
            // transport's default.
            transport.get(url("api/servers/$machineId/shared_servers"), baseHeaders(token), 15.0)
        } catch (t: PlexTransport.NotActive) {
            throw t
        } catch (e: Exception) {
            throw PlexInviteException.networkError(e)
        }
        // Only 200 is accepted, so another 2xx status still throws instead of being parsed.
        if (resp.status != 200) throw PlexInviteException.invalidResponse(resp.status)
        return parseShares(resp.bytes)
    }

    /** The token + our server's id, or null when either is unavailable. */
    private fun credentials(): Pair<String, String>? {
        val s = server() ?: return null
        // The server's own access token is preferred; the account token is read only when the
        // server has none.
        val token = s.accessToken ?: accountToken() ?: return null
        return token to s.id
    }

    /** X-Plex-Token + X-Plex-Client-Identifier sent with every plex.tv request. */
    private fun baseHeaders(token: String): Map<String, String> = mapOf(
        "X-Plex-Token" to token,
        "X-Plex-Client-Identifier" to clientIdentifier.value()
    )

    /** Base headers plus the product/version/platform headers sent with invite requests. */
    private fun inviteHeaders(token: String): Map<String, String> = baseHeaders(token) + mapOf(
        "X-Plex-Product" to "ZallaVel",
        "X-Plex-Version" to "1.0.0",
        "X-Plex-Platform" to platform,
        "X-Plex-Device" to platform,
        "X-Plex-Provides" to "controller",
        "X-Plex-Language" to "en",
        "X-Plex-Sync-Version" to "2",
        "X-Plex-Features" to "external-media"
    )

    private fun url(path: String): String = baseUrl.trimEnd('/') + "/" + path

    data class Share(
        val id: String,
        val email: String,
        val username: String,
        val isAccepted: Boolean,
        val allLibraries: Boolean
    )

    companion object {
        const val PLEX_TV = "https://plex.tv/"

        /** Parse `<SharedServer>` rows out of the plex.tv 200 XML; [] when unparseable. */
        internal fun parseShares(bytes: ByteArray): List<Share> {
            // Bytes that fail to parse give an empty list, which callers read as "no shares"
            // rather than as an error.
            val root = runCatching { PlexMediaContainer.secureXmlDocument(bytes).documentElement }.getOrNull()
                ?: return emptyList()
            return elements(root, "SharedServer").map { el ->
                Share(
                    id = el.getAttribute("id"),
                    email = el.getAttribute("email"),
                    username = el.getAttribute("username"),
                    isAccepted = (el.getAttribute("acceptedAt").toLongOrNull() ?: 0L) > 0L,
                    allLibraries = el.getAttribute("allLibraries") == "1"
                )
            }
        }

        private fun elements(root: Element?, tagName: String): List<Element> {
            if (root == null) return emptyList()
            val out = mutableListOf<Element>()
            // The root counts when its own tag matches, because getElementsByTagName returns only
            // descendants.
            if (root.tagName == tagName) out += root
            val nodes = root.getElementsByTagName(tagName)
            for (i in 0 until nodes.length) {
                (nodes.item(i) as? Element)?.let { out += it }
            }
            return out
        }
    }
}
