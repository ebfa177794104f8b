package ai.zallavel.core.media.plex

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A member's **Plex account sign-in** — PIN flow against `plex.tv/api/v2`, token
 * caching, and identity linking via [PlexIdentityLinker].
 *
 * The PIN is polled from [scope] against [transport] with a 3 s base interval,
 * x1.3 backoff, 10 s cap and 60 attempts.
 *
 * @param scope app-lifetime scope; poll loops + validation live here.
 */
class PlexMemberAuth(
    private val transport: PlexTransport,
    private val tokenSync: PlexTokenSync,
    private val deepLink: PlexDeepLink,
    private val linker: PlexIdentityLinker,
    private val clientIdentifier: PlexClientIdentifier,
    private val defaults: KeyValueStore,
    private val scope: CoroutineScope,
    /** plex.tv's address; a setting so the start can point it elsewhere. */
    plexTvBaseUrl: String = "https://plex.tv",
) {
    private val pinUrl = "$plexTvBaseUrl/api/v2/pins"
    private val userUrl = "$plexTvBaseUrl/api/v2/user"


    /** PIN-flow state. The [Connected] username is the persisted Plex handle,
     *  or a placeholder label when none is known yet. */
    sealed interface AuthState {
        data object Disconnected : AuthState
        data object CreatingPin : AuthState
        data class WaitingForUser(val pin: String) : AuthState
        data object Polling : AuthState
        data class Connected(val username: String) : AuthState
        data class Error(val message: String) : AuthState

        val isConnected: Boolean get() = this is Connected
        val isInProgress: Boolean
            get() = this is CreatingPin || this is WaitingForUser || this is Polling
    }

    private val _state = MutableStateFlow<AuthState>(AuthState.Disconnected)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private var pollJob: Job? = null

    // --- Public API --------------------------------------------------------

    /**
     * Restore the persisted auth at app launch. Three token sources are tried
     * in priority order (own PIN token, Mac token, server token); the
     * follow-up network call runs in [scope].
     */
    fun restore() {
        // This prevents a second restore from resetting a live session or interrupting a PIN
        // sign-in that is under way.
        if (_state.value.isConnected || _state.value.isInProgress) return
        val savedUsername = defaults.getString(USERNAME_KEY, null)
        val ownToken = tokenSync.pullOwnToken()
        val macToken = tokenSync.pullToken()
        val serverToken = tokenSync.getServerAuthToken()
        // Only the first non-null token is used. Here the own PIN token outranks the Mac token,
        // which outranks the server token.
        when {
            ownToken != null -> {
                // The member is shown as connected straight away, before validation finishes. A
                // later 401 in validateToken flips this back to Disconnected.
                _state.value = AuthState.Connected(savedUsername ?: "Connected")
                AppLogger.info("[PlexAuth] Restored own PIN token, validating")
                scope.launch { validateToken(ownToken) }
            }
            macToken != null -> {
                _state.value = AuthState.Connected(savedUsername ?: "Via Mac")
                scope.launch { fetchAndCacheUsername(macToken) }
            }
            serverToken != null -> {
                _state.value = AuthState.Connected(savedUsername ?: "Via Server")
                scope.launch { fetchAndCacheUsername(serverToken) }
            }
            else ->
                AppLogger.warning(
                    "[PlexAuth] init: no token found from any source, state = disconnected",
                )
        }
    }

    /** Kick off a full PIN sign-in. */
    fun startAuth() {
        if (_state.value.isInProgress) return
        _state.value = AuthState.CreatingPin
        // This cancels any earlier create or poll job, so at most one job writes to the state.
        pollJob?.cancel()
        pollJob = scope.launch {
            val response = try {
                transport.send(
                    method = "POST",
                    url = pinUrl,
                    headers = headers(token = null),
                    timeoutSeconds = 15.0,
                )
            } catch (e: CancellationException) {
                // Coroutine cancellation arrives as CancellationException, and the generic catch
                // below would otherwise swallow it. Rethrowing lets the job actually stop instead
                // of reporting a failed PIN.
                throw e
            } catch (e: Exception) {
                AppLogger.error("[PlexAuth] Failed to create PIN: ${e.message}")
                null
            }
            // Only 201 Created counts as a new PIN. Any other status, a missing body, or a thrown
            // error leaves both fields null and ends in the Error branch.
            val json = response?.takeIf { it.status == 201 }?.jsonObject()
            val pinId = (json?.opt("id") as? Number)?.toInt()
            val pinCode = json?.opt("code") as? String
            // Bail if cancelled or superseded mid-flight.
            if (!stillCreatingPin(_state.value, isActive)) return@launch
            if (pinId != null && pinCode != null) {
                AppLogger.info("[PlexAuth] PIN created (ID: $pinId)")
                _state.value = AuthState.WaitingForUser(pinCode)
                beginPolling(pinId)
            } else {
                AppLogger.error("[PlexAuth] Failed to create PIN, status: ${response?.status ?: -1}")
                _state.value = AuthState.Error("Couldn't reach Plex. Try again.")
            }
        }
    }

    /** Cancel an in-flight sign-in (e.g. user bails out of the PIN sheet). */
    fun cancelAuth() {
        pollJob?.cancel()
        pollJob = null
        // Cancelling while already signed in only stops the job and leaves the Connected state in
        // place.
        if (!_state.value.isConnected) {
            _state.value = AuthState.Disconnected
        }
    }

    /** Disconnect from Plex account. Clears token + linked server + username. */
    fun disconnect() {
        pollJob?.cancel()
        pollJob = null
        tokenSync.clearOwnToken()
        deepLink.clearResolvedServerURL()
        // commit() writes synchronously, so the username is gone before the state reads
        // Disconnected.
        defaults.edit().remove(USERNAME_KEY).commit()
        _state.value = AuthState.Disconnected
        AppLogger.info("[PlexAuth] Disconnected from Plex")
    }

    // --- Internals ---------------------------------------------------------

    /** Poll the PIN with backoff until it is authorized or the attempts run out. */
    private fun beginPolling(pinId: Int) {
        pollJob?.cancel()
        pollJob = scope.launch {
            // If startAuth has already shown WaitingForUser, it is kept here so the PIN stays
            // visible while polling.
            if (_state.value !is AuthState.WaitingForUser) {
                _state.value = AuthState.Polling
            }
            var intervalSeconds = POLL_BASE_SECONDS
            for (attempt in 0 until MAX_ATTEMPTS) {
                // This is checked before each request, so a cancel between delays stops polling
                // without another network call.
                if (!isActive) return@launch
                try {
                    if (checkPin(pinId)) return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppLogger.warning("[PlexAuth] Poll attempt $attempt error: ${e.message}")
                }
                delay((intervalSeconds * 1000).toLong())
                // The delays run 3, 3.9, 5.07, 6.59 and 8.57 s, then stay at 10 s. Sixty attempts
                // wait about 27 + 55 × 10 ≈ 577 s, nearly ten minutes before timing out, not
                // counting request time.
                intervalSeconds = min(intervalSeconds * POLL_BACKOFF, POLL_MAX_SECONDS)
            }
            // A cancelled job must not overwrite the state that cancelAuth or disconnect just set.
            if (isActive) {
                _state.value = AuthState.Error("Sign-in timed out. Try again.")
            }
        }
    }

    /** Returns true when the PIN authorized and we cached the auth token. */
    private suspend fun checkPin(pinId: Int): Boolean {
        val response = transport.get(
            url = "$pinUrl/$pinId",
            headers = headers(token = null),
            timeoutSeconds = 15.0,
        )
        if (response.status != 200) return false
        val json = response.jsonObject() ?: return false
        val authToken = json.opt("authToken") as? String
        if (authToken.isNullOrEmpty()) return false
        // The token is stored before the username lookup, so a failed /user call still leaves the
        // member signed in, under the placeholder label.
        tokenSync.pushOwnToken(authToken)
        AppLogger.info("[PlexAuth] PIN auth successful, token saved")
        val username = fetchUsername(authToken)
        // Synchronous commit.
        defaults.edit().putString(USERNAME_KEY, username).commit()
        _state.value = AuthState.Connected(username ?: "Connected")
        return true
    }

    /** Resolve the Plex username (and cache the account id) from the `/user`
     *  endpoint; link the resolved id via [linker] in the background. */
    private suspend fun fetchUsername(token: String): String? {
        val response = try {
            transport.get(url = userUrl, headers = headers(token), timeoutSeconds = 15.0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        if (response.status != 200) return null
        val json = response.jsonObject() ?: return null
        val username = json.opt("username") as? String ?: return null
        val accountId = (json.opt("id") as? Number)?.toInt()
        if (accountId != null) {
            defaults.edit().putLong(ACCOUNT_ID_KEY, accountId.toLong()).commit()
            // Linking runs in its own coroutine, so a slow or failing link never delays the
            // username result or the Connected state.
            scope.launch {
                // Linking failures are ignored.
                runCatching { linker.linkPlex(accountId, token) }
            }
        }
        return username
    }

    /** Used in [restore] for the Mac and server token paths: fetch the
     *  username and persist it. */
    private suspend fun fetchAndCacheUsername(token: String) {
        // On failure the placeholder label from restore stays, and the token is not cleared.
        val username = fetchUsername(token) ?: return
        defaults.edit().putString(USERNAME_KEY, username).commit()
        _state.value = AuthState.Connected(username)
    }

    /** Validate a cached token. 401 → clear + disconnect. Network errors
     *  preserve the token. */
    private suspend fun validateToken(token: String) {
        val response = try {
            transport.get(url = userUrl, headers = headers(token), timeoutSeconds = 15.0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("[PlexAuth] validateToken: network error, keeping token")
            return
        }
        AppLogger.info("[PlexAuth] validateToken: HTTP ${response.status}")
        // Only 401 counts as an expired token. Any other status, including server errors, keeps
        // the member connected.
        if (response.status == 401) {
            AppLogger.warning("[PlexAuth] Stored token expired (401), disconnecting")
            disconnect()
        }
    }

    /** Build the Plex request headers. */
    private fun headers(token: String?): Map<String, String> = buildMap {
        // PIN create and PIN check send no token. Only the /user calls are authenticated.
        if (token != null) put("X-Plex-Token", token)
        put("Accept", "application/json")
        put("X-Plex-Client-Identifier", clientIdentifier.value())
        put("X-Plex-Product", "ZallaVel")
        put("X-Plex-Version", "1.0")
        put("X-Plex-Platform", "Android")
    }

    companion object {
        /** The persisted Plex username. */
        const val USERNAME_KEY = "plexConnectedUsername"
        /** The persisted Plex account id used for identity linking. */
        const val ACCOUNT_ID_KEY = "plexAccountId"

        private const val POLL_BASE_SECONDS = 3.0
        private const val POLL_BACKOFF = 1.3
        private const val POLL_MAX_SECONDS = 10.0
        private const val MAX_ATTEMPTS = 60

        /**
         * Pure guard for [startAuth]'s PIN-create callback — kept separate so
         * the cancel-mid-creation case can be unit-tested without networking.
         * Returns true IFF the job is still active and the state is still
         * [AuthState.CreatingPin] (e.g. false if the user tapped Cancel
         * mid-creation).
         */
        internal fun stillCreatingPin(state: AuthState, jobActive: Boolean): Boolean =
            jobActive && state is AuthState.CreatingPin
    }
}
