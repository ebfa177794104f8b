package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.MediaHttpResponse
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Signs ZallaVel in to a Jellyfin server and stores the Mac's own API key for it.
 */
class JellyfinSignIn(
    private val http: MediaHttp,
    private val keychain: JellyfinKeychain,
    private val store: JellyfinConnectionStore,
) {
    /** Sign-in failures, phrased for the user. */
    sealed class Failure(message: String) : Exception(message) {
        /** Nothing at the typed address is a Jellyfin server. */
        class NotJellyfin : Failure("Nothing at that address answered as a Jellyfin server")

        /** The server refused the name and password. */
        class WrongCredentials : Failure("Jellyfin did not accept that name and password")

        /** The account works but is not an administrator. */
        class NotAdministrator(
            val name: String,
        ) : Failure(
            "$name is not a Jellyfin administrator. " +
                "ZallaVel needs an administrator to create its own API key.",
        )

        /** The server that authenticated is not the one whose public info was read. */
        class ServerChanged : Failure("A different Jellyfin server answered the sign-in than the one at that address")

        /** Jellyfin answered the creation with something other than one new key. */
        class KeyNotCreated(
            val why: String,
        ) : Failure("Jellyfin did not create ZallaVel's API key: $why")
    }

    /**
     * Sign in as `userName`/`password` at `baseUrl` and take the Mac's own API key.
     * If anything fails after the key is created, the new key is revoked in Jellyfin
     * and the key the Mac held before is written back.
     * Requires administrator rights on the account, because the key is created by the
     * administrator endpoint — reading the media uses the key, never the account.
     */
    suspend fun run(
        baseUrl: String,
        userName: String,
        password: String,
    ): JellyfinSignInResult {
        val info = try {
            JellyfinClient.publicInfo(baseUrl, http)
        } catch (failure: JellyfinClient.Failure) {
            // An answer that does not parse, or a 404 from the public info endpoint, means no
            // Jellyfin server is there; other failures, such as timeouts, pass through unchanged.
            if (failure is JellyfinClient.Failure.InvalidResponse || (failure is JellyfinClient.Failure.Http && failure.code == 404)) {
                throw Failure.NotJellyfin()
            }
            throw failure
        }
        // Authentication runs only after the public info has been read, so the server id it
        // returns can be compared against that info.
        val admin = authenticate(baseUrl, userName, password)
        return try {
            signedIn(admin, info, baseUrl)
        } finally {
            // The admin session has done its one job either way. Leaving it open would
            // leave a powerful account logged in on the user's server for no reason.
            signOut(admin, baseUrl)
        }
    }

    private suspend fun signedIn(
        admin: AdminSession,
        info: JellyfinPublicInfo,
        baseUrl: String,
    ): JellyfinSignInResult {
        // A mismatch means a different server answered the sign-in than the one whose info was
        // read. Because the authenticated server id defaults to empty, a sign-in answer without a
        // ServerId also fails here, unless the public info id is also empty.
        if (admin.serverId != info.serverId) throw Failure.ServerChanged()
        if (!admin.isAdministrator) throw Failure.NotAdministrator(admin.userName)

        val newKey = createKey(baseUrl = baseUrl, adminToken = admin.token)
        var previousKey: String? = null
        // keyWriteStarted marks the point after which the keychain may differ from what it held
        // before; the rollback restores the keychain only once this is true, so a failure while
        // reading libraries leaves the keychain untouched.
        var keyWriteStarted = false
        try {
            // The Mac identifies itself by the key, not the account: everything it reads
            // from here on goes through the client that holds it.
            val client = JellyfinClient.withUnstoredKey(key = newKey, baseUrl = baseUrl, http = http)
            // Both reads run before anything is written locally, so a key that cannot read the
            // media is rolled back before it reaches the keychain.
            val libraries = client.virtualFolders()
            val firstItem = client.firstItem()

            // The previous key is read before the write so the rollback can put it back, and so it
            // can be revoked after a successful save; a key that cannot be read counts as none.
            previousKey = readKey(info.serverId)
            keyWriteStarted = true
            keychain.write(key = newKey, serverId = info.serverId)
            val connection = JellyfinConnection(
                config = JellyfinConfig(
                    serverId = info.serverId,
                    serverName = info.serverName.takeIf { it.isNotEmpty() },
                    baseUrl = baseUrl,
                    // A remote URL saved for this same server is kept.
                    remoteUrl = store.current?.config?.takeIf { it.serverId == info.serverId }?.remoteUrl,
                ),
                userId = admin.userId,
                userName = admin.userName,
            )
            store.save(connection)
            // When the same key comes back, revoking it would revoke the key just saved.
            if (previousKey != null && previousKey != newKey) {
                // The old Mac key is no longer held by anything on this machine: leaving
                // it live in Jellyfin would leave a key nobody can see or revoke. It is
                // revoked only once the new one has definitely landed, so a failure above
                // leaves the working key untouched.
                withContext(NonCancellable) {
                    try {
                        send(
                            "DELETE",
                            "Auth/Keys/$previousKey",
                            baseUrl = baseUrl,
                            token = admin.token,
                        )
                    } catch (failure: Exception) {
                        AppLogger.warning(
                            "Jellyfin sign-in: the key this Mac held before could not " +
                                "be revoked: ${failure.described}",
                        )
                    }
                }
            }
            AppLogger.info(
                "Signed in to Jellyfin ${info.serverName} at $baseUrl as ${admin.userName}: " + "${libraries.size} libraries, read ${firstItem.name}",
            )
            return JellyfinSignInResult(
                connection = connection,
                libraryNames = libraries.map(JellyfinLibrary::name),
                sampleItem = firstItem,
            )
        } catch (failure: Exception) {
            // NonCancellable lets the revocation and the keychain restore still run when the
            // failure is a cancellation; without it the new key could stay live in Jellyfin with
            // nothing holding it.
            withContext(NonCancellable) {
                // Revoke the new key, then put back whatever the keychain held before
                // the write started.
                try {
                    send(
                        "DELETE",
                        "Auth/Keys/$newKey",
                        baseUrl = baseUrl,
                        token = admin.token,
                    )
                } catch (revocationFailure: Exception) {
                    AppLogger.warning(
                        "Jellyfin sign-in failed and its new key could not be revoked: " + revocationFailure.described,
                    )
                }
                // When the write never started, the keychain still holds its old value, and
                // writing or deleting here would only disturb it.
                if (keyWriteStarted) {
                    val held = previousKey
                    try {
                        if (held != null) {
                            keychain.write(key = held, serverId = info.serverId)
                        } else {
                            // No key was held before, so the one just written is removed rather
                            // than left pointing at a revoked key.
                            keychain.deleteKey(info.serverId)
                        }
                    } catch (restoreFailure: Exception) {
                        AppLogger.warning(
                            "Jellyfin sign-in failed and the key held before could not be put " +
                                "back: " + restoreFailure.described,
                        )
                    }
                }
            }
            // The original failure is rethrown, not a rollback failure; rollback problems are only
            // logged.
            throw failure
        }
    }

    /** The key held for `serverId`, or null when it cannot be read. */
    private suspend fun readKey(serverId: String): String? = try {
        keychain.readKey(serverId)
    } catch (failure: JellyfinClient.Failure) {
        // A key the Mac cannot read is a key it does not hold.
        null
    }

    /**
     * Disconnect both halves together: revoke the key in Jellyfin (when it still
     * answers) and forget it locally. Returns whether it was revoked in Jellyfin.
     */
    suspend fun disconnect(connection: JellyfinConnection): Boolean {
        val serverId = connection.config.serverId
        var revoked = false
        val heldKey = readKey(serverId)
        if (heldKey != null) {
            try {
                // The held key itself is the token for revoking it, so no admin account is needed
                // to disconnect.
                send(
                    "DELETE",
                    "Auth/Keys/$heldKey",
                    baseUrl = connection.config.baseUrl,
                    token = heldKey,
                )
                revoked = true
            } catch (failure: Exception) {
                // Cancellation is rethrown so a cancelled disconnect stops; any other failure
                // still lets the local key and connection be cleared.
                failure.rethrowIfCancelled()
                // Not fatal: the key stays in Jellyfin, and the local half is
                // forgotten either way.
                AppLogger.warning(
                    "Jellyfin disconnect: the key could not be revoked in Jellyfin: " + failure.described,
                )
            }
        }
        // The local key and the saved connection are always cleared once the remote step is
        // finished or has failed, whether or not the revocation succeeded.
        keychain.deleteKey(serverId)
        store.clear()
        AppLogger.info(
            "Disconnected from Jellyfin ${connection.config.serverName ?: serverId}; key " + "${if (revoked) "revoked" else "left in Jellyfin"}",
        )
        return revoked
    }

    /** Logs the admin session out; a failure is only logged. */
    private suspend fun signOut(
        admin: AdminSession,
        baseUrl: String,
    ) {
        withContext(NonCancellable) {
            try {
                send(
                    "POST",
                    "Sessions/Logout",
                    baseUrl = baseUrl,
                    token = admin.token,
                )
            } catch (failure: Exception) {
                AppLogger.warning("Jellyfin sign-in: could not sign the admin session out: " + failure.described)
            }
        }
    }

    private suspend fun authenticate(
        baseUrl: String,
        userName: String,
        password: String,
    ): AdminSession {
        // Jellyfin's field for the password in this request is "Pw".
        val body = JSONObject().put("Username", userName).put("Pw", password)
        val response = try {
            send(
                "POST",
                "Users/AuthenticateByName",
                baseUrl = baseUrl,
                token = null,
                body = body,
            )
        } catch (rejected: JellyfinClient.Failure.Unauthorized) {
            throw Failure.WrongCredentials()
        }
        val root = parseObject(response.text)
        val token = root?.str("AccessToken")
        val user = root?.obj("User")
        val userId = user?.str("Id")
        // An empty token is refused along with a missing one, because an empty token could not be
        // used to authorize the later requests.
        if (token.isNullOrEmpty() || user == null || userId == null) {
            throw JellyfinClient.Failure.InvalidResponse("Users/AuthenticateByName")
        }
        val policy = user.obj("Policy")
        return AdminSession(
            token = token,
            userId = userId,
            userName = user.str("Name") ?: userName,
            isAdministrator = policy != null && policy.bool("IsAdministrator") == true,
            serverId = root?.str("ServerId").orEmpty(),
        )
    }

    /**
     * The creation request gives no identity back, so the Mac finds its own key by
     * elimination: the one new key named for its app. An ambiguous answer is refused.
     */
    private suspend fun createKey(
        baseUrl: String,
        adminToken: String,
    ): String {
        val before = keys(baseUrl, adminToken)
        val beforeTokens = before.map { it.first }.toSet()
        send(
            "POST",
            "Auth/Keys",
            query = listOf("app" to APP_NAME),
            baseUrl = baseUrl,
            token = adminToken,
        )
        // Only a token absent from the earlier list and named for this app counts as new. If other
        // clients add keys with the same app name at the same time, the count is not 1 and the
        // sign-in is refused rather than guessing.
        val created = keys(baseUrl, adminToken).filter { !beforeTokens.contains(it.first) && (it.second == APP_NAME) }
        // Zero and two or more both fail here; for example, two new keys gives "2 new ZallaVel
        // keys appeared".
        if (created.size != 1) throw Failure.KeyNotCreated("${created.size} new $APP_NAME keys appeared")
        return created.first().first
    }

    /** Every key the server has, as (token, app-name) pairs. */
    private suspend fun keys(
        baseUrl: String,
        adminToken: String,
    ): List<kotlin.Pair<String, String>> {
        val response = send("GET", "Auth/Keys", baseUrl = baseUrl, token = adminToken)
        val items = parseObject(response.text)?.objects("Items")
            ?: throw JellyfinClient.Failure.InvalidResponse("Auth/Keys")
        // Entries without an AccessToken are dropped; a missing AppName becomes empty, so that key
        // never matches APP_NAME.
        return items.mapNotNull { item ->
            item.str("AccessToken")?.let { it to (item.str("AppName") ?: "") }
        }
    }

    /** One request with the MediaBrowser authorization header, checked for errors. */
    private suspend fun send(
        method: String,
        path: String,
        query: List<kotlin.Pair<String, String>> = emptyList(),
        baseUrl: String,
        token: String?,
        body: JSONObject? = null,
    ): MediaHttpResponse {
        val built = http.url(JellyfinClient.endpoint(baseUrl, path), query)
        val response = http.send(
            method,
            built,
            headers = mapOf("Authorization" to authorizationValue(token)),
            json = body,
            timeoutSeconds = 60.0,
        )
        JellyfinClient.check(response, path)
        return response
    }

    companion object {
        const val DEVICE_ID = "zallavel-mac-signin"

        const val APP_NAME = "ZallaVel"

        /** The MediaBrowser authorization header value, with the token when there is one. */
        fun authorizationValue(token: String?): String {
            // DeviceId is fixed, so every sign-in from this app reports itself to Jellyfin as the
            // same device.
            var value = "MediaBrowser Client=\"ZallaVel\", Device=\"Mac\", DeviceId=\"$DEVICE_ID\", Version=\"1\""
            // Without a token, as for AuthenticateByName, the header identifies only the client.
            if (token != null) value += ", Token=\"$token\""
            return value
        }
    }

    private data class AdminSession(
        val token: String,
        val userId: String,
        val userName: String,
        val isAdministrator: Boolean,
        val serverId: String,
    )
}
