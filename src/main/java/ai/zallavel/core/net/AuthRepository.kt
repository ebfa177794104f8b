package ai.zallavel.core.net

import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.logging.AppLogger
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Signs the device in to the server, keeps its tokens and tracks which household it speaks for.
 */
class AuthRepository(
    private val http: OrgoHttp,
    private val identity: InstallIdentity,
    private val tokens: TokenStore,
    private val proxyKey: String,
    private val accounts: AccountStore,
    private val deviceName: String,
    private val now: () -> Long = { System.currentTimeMillis() },
) : ServerTokenSource {

    /**
     * Told after the signed-in identity has changed. A listener that throws does not undo the change.
     */
    @Volatile var onIdentityChanged: (() -> Unit)? = null

    private fun identityChanged(session: Session): Session {
        try {
            onIdentityChanged?.invoke()
        } catch (thrown: Throwable) {
            // The listener's failure, not the session's: the identity has changed regardless.
        }
        return session
    }

    /** Serialises renewal: concurrent requests must not mint twice. */
    private val renewal = Mutex()

    /** Household user ids the app already knows of; sent along whenever a token is minted. */
    @Volatile var householdUserIds: () -> Collection<String> = { emptyList() }

    /**
     * A valid token for the current user, renewed or minted when needed. Called from every outbound
     * request, so the usual case takes no lock.
     */
    suspend fun currentToken(forceRenew: Boolean = false): String {
        // Hot path: a stored token minted for the current user needs no lock.
        if (!forceRenew && identity.householdOwnerKnown) {
            // Checked before any lock, so concurrent callers can read a stored token at once. The
            // expiry is not checked here; only the subject must match the current user id, and
            // only once the household owner is known.
            tokens.read()?.takeIf { token -> mintedFor(token.value) }?.let { return it.value }
        }
        // Captured before waiting on the lock so a forced renewal can tell whether another caller
        // has already replaced the token it was refused.
        val expiredOrStale = tokens.readUnexpired()?.value
        return renewal.withLock {
            // Another request may have renewed while this one waited.
            val valid = tokens.readUnexpired()?.takeIf { mintedFor(it.value) }
            if (valid != null) {
                // A forced renewal whose stored token is still the refused one falls through and
                // mints or refreshes anew.
                if (forceRenew) {
                    // The caller refused the earlier token: a different one is already the renewal it asked for.
                    if (valid.value != expiredOrStale) return@withLock valid.value
                } else if (identity.householdOwnerKnown && !valid.renewDue(now())) {
                    return@withLock valid.value
                } else {
                    // Due for renewal: refresh it, or keep the current one if that fails.
                    return@withLock renewOrKeep(valid.value)
                }
            } else if (tokens.readUnexpired() != null) {
                // Minted for another user id: unusable here.
                AppLogger.info("Stored token was minted for another identity, minting a new one")
                // Cleared so that the stored token belongs to no one until the refresh or mint
                // below writes a new one.
                tokens.clear()
            }
            // An account-backed device always refreshes with its refresh token; only a device
            // without an account mints its own token from the user id.
            if (identity.accountId != null) refreshAccountToken()
            else mintToken(identity.currentUserId)
        }
    }

    /**
     * Renews [held], keeping it when the renewal fails for any reason other than a refused account.
     */
    private suspend fun renewOrKeep(held: String): String {
        if (identity.accountId != null) {
            try {
                return refreshAccountToken()
            } catch (apiError: OrgoApiException) {
                // A refused refresh has already signed the device out inside refreshAccountToken,
                // so keeping the held token would speak for an account that is gone.
                if (apiError.status == HTTP_UNAUTHORIZED) throw apiError
                AppLogger.warning(
                    "Account token refresh failed (${apiError.message}), using the current token until it expires",
                )
                return held
            } catch (networkError: OrgoNetworkException) {
                AppLogger.warning(
                    "Account token refresh failed (${networkError.message}), using the current token until it expires",
                )
                return held
            }
        }
        // A legacy refresh that yields nothing keeps the held token, so the caller still gets a
        // token until its expiry.
        return refreshLegacyToken(held) ?: held
    }

    /**
     * Renews a self-minted token. Null when the server gave no usable token; the caller then keeps the
     * one it holds until it expires.
     */
    private suspend fun refreshLegacyToken(held: String): String? = try {
        val response = http.post(PATH_LEGACY_REFRESH, bearer = held)
        if (!response.isSuccess) {
            AppLogger.warning(
                "JWT refresh failed (HTTP ${response.status}), using the current token until it expires",
            )
            null
        } else {
            val fresh = response.body?.optString("token")?.takeIf { it.isNotBlank() }
            val expiresIn = response.body?.optLong("expires_in") ?: 0L
            // Both a token and a positive lifetime are needed; a token with no expiry is not
            // stored.
            if (fresh != null && expiresIn > 0L) {
                keepToken(fresh, expiresIn)
                AppLogger.info("JWT token refreshed")
                fresh
            } else {
                AppLogger.warning("JWT refresh answered without a token or expiry, using the current token")
                null
            }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown first, because the broad catch below would otherwise swallow it
        // and log it as a network error.
        throw cancelled
    } catch (networkError: Exception) {
        AppLogger.warning("JWT refresh error: ${networkError.message}, using the current token until it expires")
        null
    }

    /** Whether [token]'s subject is the current user id. */
    private fun mintedFor(token: String): Boolean =
        claimsOf(token)?.optString("sub")?.takeIf { it.isNotBlank() } == identity.currentUserId

    /** Stores [token] and records the household owner its own claims name. */
    private fun keepToken(token: String, expiresInSeconds: Long) {
        // The owner is recorded before the token is written, so that a reader who finds the new
        // token also finds the owner it names.
        identity.recordHouseholdOwner(claimsOf(token)?.optString("household_owner"))
        tokens.write(token, expiresInSeconds)
    }

    // Only API and network failures become a missing header; any other exception still reaches the
    // caller.
    override suspend fun authorizationHeader(): String? = try {
        "Bearer ${currentToken()}"
    } catch (apiError: OrgoApiException) {
        AppLogger.warning("No server token: ${apiError.message}")
        null
    } catch (networkError: OrgoNetworkException) {
        AppLogger.warning("No server token: ${networkError.message}")
        null
    }

    /** The token to retry with after the server refused one. See [rejectionDecision] for the cases. */
    override suspend fun renewAfterRejection(rejectedAuthorization: String?): String? {
        val storedToken = tokens.readUnexpired()
        return when (
            rejectionDecision(
                currentToken = storedToken?.value,
                rejectedAuthorization = rejectedAuthorization,
                exchangeInFlight = renewal.isLocked,
                lastRenewal = lastRejectionRenewal,
                now = now(),
            )
        ) {
            // Another token has already replaced the refused one, so the retry takes the usual
            // path, which also renews it when that is due.
            RejectionDecision.UseCurrent -> authorizationHeader()?.removePrefix("Bearer ")

            // Wait for the renewal in flight, then use what it stored.
            RejectionDecision.AwaitInFlight -> {
                // Taking and at once releasing the lock only waits for the renewal holding it to
                // finish.
                renewal.withLock { }
                tokens.readUnexpired()?.value
            }

            RejectionDecision.Refuse -> {
                AppLogger.debugOnce(
                    "token-rejection-cooldown",
                    "A token issued within ${REJECTION_RENEWAL_COOLDOWN_MILLIS / 1000}s was refused again, " +
                        "not renewing",
                )
                null
            }

            RejectionDecision.Renew -> {
                // Stamped before the renewal runs, so a second refusal that arrives during it
                // falls inside the cooldown instead of starting another renewal.
                lastRejectionRenewal = now()
                // Any failure, cancellation included, becomes a null, so the caller makes no
                // further retry.
                val renewed = runCatching { currentToken(true) }.getOrNull()
                AppLogger.warning("Server refused the token: ${if (renewed == null) "renewal failed" else "renewed"}")
                renewed
            }
        }
    }

    /** When the last renewal was issued in reply to a refusal. Null = never in this process. */
    @Volatile private var lastRejectionRenewal: Long? = null

    /** The household membership changed: drop the stored token and the rejection cooldown. */
    fun membershipChanged() {
        // After a membership change the stored token names the old households; clearing it makes
        // the next request fetch a new one at once.
        tokens.clear()
        lastRejectionRenewal = null
    }

    /** Stores a token the server handed over elsewhere. */
    fun storeServerToken(token: String, expiresInSeconds: Long) = keepToken(token, expiresInSeconds)

    // ───────── household membership on the server ─────────

    /**
     * Tells the server which households [userId] is a member of and keeps the token it answers with.
     * Authenticated with the current token. Failures are logged but do not throw.
     */
    suspend fun updateHouseholdMembership(userId: String, householdIds: List<String>) {
        val body = JSONObject()
            .put("user_id", userId)
            .put("household_ids", JSONArray(householdIds))
        // The current token is taken through authorizationHeader, so a missing token is logged and
        // ends the update instead of throwing.
        val proxy = authorizationHeader()?.removePrefix("Bearer ")
            ?: run {
                AppLogger.warning("Cannot update household membership: no JWT token available")
                return
            }
        val response = try {
            http.put(PATH_HOUSEHOLD, body, bearer = proxy)
        } catch (networkError: OrgoNetworkException) {
            AppLogger.warning("Failed to update household membership token: ${networkError.cause?.message ?: networkError.message}")
            return
        }
        if (!response.isSuccess) {
            AppLogger.warning("Household membership update failed (HTTP ${response.status})")
            return
        }
        val token = response.body?.optString("token")?.takeIf { it.isNotBlank() }
        if (response.body != null && token != null) {
            val expires = response.body!!.optLong("expires_in")
            // A token whose lifetime is zero or missing is not stored, and the token already held
            // stays in use.
            if (expires > 0) keepToken(token, expires)
        }
    }

    // ───────── session ─────────

    /** Makes sure a valid token is held and runs pending migrations. */
    suspend fun ensureSignedIn(): Session {
        currentToken(false)
        runPendingMigrations()
        return session()
    }

    fun session(): Session = Session(
        userId = identity.currentUserId,
        deviceId = identity.installUserId,
        linkedToHousehold = identity.isLinkedToHousehold(),
        pendingMigrations = identity.pendingMigrations().size,
        readIds = (listOf(identity.currentUserId) + identity.householdIds).distinct(),
        ownsHousehold = identity.ownsHousehold,
        householdOwnerId = identity.householdOwnerId ?: identity.currentUserId,
        signedIn = identity.accountId != null,
        accountEmail = if (identity.accountId != null) accounts.email else null,
        deviceLinked = identity.accountId == null && identity.adoptedUserId != null,
    )

    // ───────── account sign-in ─────────

    /** Google sign-in: exchanges the id_token Google handed us for an account session. */
    suspend fun signInWithGoogle(idToken: String): Session {
        val body = JSONObject().put("id_token", idToken)
        return completeSignIn(
            PATH_GOOGLE,
            body,
            email = null,
            credentialsRefused = "Google didn't confirm that sign-in. Try again.",
        )
    }

    /**
     * Sign in with Apple: exchanges the identity token Apple handed us, plus the matching raw nonce,
     * for an account session. The server does the verification.
     */
    suspend fun signInWithApple(identityToken: String, rawNonce: String): Session {
        val body = JSONObject()
            .put("identity_token", identityToken)
            .put("nonce", rawNonce)
        return completeSignIn(
            PATH_APPLE,
            body,
            email = null,
            credentialsRefused = "Apple didn't confirm that sign-in. Try again.",
        )
    }

    /**
     * The shared tail of every sign-in. [credentialsRefused] is shown when the provider's credentials
     * were refused. A device already signed in, or linked to another device by code, is refused.
     */
    private suspend fun completeSignIn(
        path: String,
        body: JSONObject,
        email: String?,
        credentialsRefused: String,
    ): Session {
        // Signing in again would overwrite the refresh token and account id of the current
        // sign-in.
        if (identity.accountId != null) throw OrgoApiException(HTTP_CONFLICT, "This device is already signed in.")
        if (identity.adoptedUserId != null) {
            throw OrgoApiException(
                HTTP_CONFLICT,
                "This device is linked to another device by code. " +
                    "Reset the app before signing in to an account of its own.",
            )
        }
        val legacyUserId = identity.currentUserId
        // The token is fetched before the sign-in so it can both authenticate the request and
        // later prove ownership of the old user id's data.
        val tokenUsedForMigration = currentToken(false)
        // Name the device for the account's session list, clipped to a sane length.
        body.put("device_name", deviceName.take(DEVICE_NAME_LIMIT))
        val response = http.post(path, body, bearer = tokenUsedForMigration, proxyKey = proxyKey)
        if (!response.isSuccess) {
            throw OrgoApiException(
                status = response.status,
                message = when (response.errorCodeIn()) {
                    "apple_not_configured", "google_not_configured" ->
                        "This way of signing in isn't available yet."
                    "token_invalid", "nonce_mismatch" -> credentialsRefused
                    "provider_unreachable" -> "Couldn't reach the sign-in provider." +
                        " Try again in a moment."
                    else -> when (response.status) {
                        HTTP_TOO_MANY_REQUESTS -> "Too many sign-in attempts. Wait a minute and try again."
                        else -> response.messageIn("Signing in failed (HTTP ${response.status}).")
                    }
                },
            )
        }
        // A success without a body is still treated as a failure, so the device does not end up
        // half signed in.
        val reply = response.body ?: throw OrgoApiException(response.status, "The server's answer carried no sign-in.")
        val accountId = reply.optString("account_id").takeIf { it.isNotBlank() }
            ?: throw OrgoApiException(response.status, "The server's answer named no account.")
        // Under the renewal lock, so no renewal runs while the identity is rewritten.
        renewal.withLock { storeAccountAnswer(reply, accountId) }
        // Data written under the previous user id is moved later, proved by the token it was written with.
        if (reply.optBoolean("legacy_user_id_differs") && legacyUserId != accountId) {
            // The token for the old user id is kept per user id, because the migration may run on
            // a later start.
            accounts.writeMigrationToken(legacyUserId, tokenUsedForMigration)
            identity.addPendingMigration(legacyUserId)
        }
        // When no email was given, the account is fetched with the new token; a failed fetch
        // stores null.
        accounts.writeEmail(email ?: accountEmail())
        runPendingMigrations()
        return identityChanged(session())
    }

    /** The account's primary email, or null when the fetch fails. */
    private suspend fun accountEmail(): String? = runCatching {
        val account = http.get(PATH_ACCOUNT, bearer = currentToken(false))
        if (account.isSuccess) account.body?.optJSONObject("account")?.optString("primary_email")
            ?.takeIf { it.isNotBlank() }
        else null
    }.getOrNull()

    /** The sign-ins on the account, and its primary email. */
    suspend fun accountIdentities(): AccountIdentities {
        val response = authorizedGet(PATH_ACCOUNT)
        if (!response.isSuccess) {
            throw OrgoApiException(
                response.status,
                response.messageIn("Couldn't load your sign-ins (HTTP ${response.status})."),
            )
        }
        val body = response.body ?: throw OrgoApiException(response.status, "The server's answer carried no account.")
        // The literal string "null" is also rejected, since a JSON null read with optString comes
        // back as that text.
        val primary = body.optJSONObject("account")?.optString("primary_email")?.takeIf { it.isNotBlank() && it != "null" }
        if (primary != null && identity.accountId != null) accounts.writeEmail(primary)
        return AccountIdentities(
            primaryEmail = primary,
            identities = AccountIdentity.listFrom(body.optJSONArray("identities")),
        )
    }

    /** Removes the [provider] sign-in from the account; answers with the sign-ins that remain. */
    suspend fun removeIdentity(provider: String): AccountIdentities {
        // Only letters, digits, underscores and hyphens are allowed, so the provider cannot add
        // path segments or a query to the request.
        if (provider.isEmpty() || provider.any { !it.isLetterOrDigit() && it != '_' && it != '-' }) {
            throw OrgoApiException(HTTP_BAD_REQUEST, "That sign-in can't be removed from here.")
        }
        val response = authorizedDelete("${serverPath(PATH_IDENTITIES, provider)}")
        if (!response.isSuccess) {
            throw OrgoApiException(
                response.status,
                when (response.errorCodeIn()) {
                    ("last_identity") ->
                        "This is your account's only sign-in. Sign out of this phone instead."
                    else ->
                        response.messageIn("Signing out of that address failed (HTTP ${response.status}).")
                },
            )
        }
        val remaining = AccountIdentity.listFrom(response.body?.optJSONArray("identities"))
        val primary = accountEmail()
        primary?.let { accounts.writeEmail(it) }
        // When the fresh fetch fails, the email stored earlier is shown instead.
        return AccountIdentities(primaryEmail = primary ?: accounts.email, identities = remaining)
    }

    /**
     * Signs this device out of the account. The device keeps its own identity and continues with a
     * self-minted token.
     */
    suspend fun signOut(): Session {
        val sessionId = accounts.sessionId()
        if (sessionId != null) {
            // The install user id is percent-encoded because it is placed into the query string.
            val response = authorizedDelete("${serverPath(PATH_SESSIONS, sessionId)}?device_id=${identity.installUserId.encodedPathSegment()}")
            // A 401 or 404 means the session is already gone on the server: still a sign-out.
            if (!response.isSuccess && response.status != HTTP_UNAUTHORIZED && response.status != HTTP_NOT_FOUND) {
                throw OrgoApiException(
                    response.status,
                    response.messageIn("Signing out failed (HTTP ${response.status})."),
                )
            }
        }
        // The local account is forgotten only once the server has ended the session, or when no
        // session id was stored.
        forgetAccount()
        // A failure to mint the next token must not turn a completed sign-out into an error.
        val session = runCatching { ensureSignedIn() }.getOrElse { session() }
        return identityChanged(session)
    }

    /** Deletes the account on the server and signs this device out of it. */
    suspend fun deleteAccount(): Session {
        val response = authorizedDelete(PATH_ACCOUNT)
        if (!response.isSuccess) {
            throw OrgoApiException(response.status, response.messageIn("Deleting the account failed (HTTP ${response.status})."))
        }
        forgetAccount()
        // A failure to mint the next token must not turn a committed deletion into an error.
        val session = runCatching { ensureSignedIn() }.getOrElse { session() }
        return identityChanged(session)
    }

    private fun forgetAccount() {
        identity.pendingMigrations().forEach { accounts.forgetMigrationToken(it) }
        accounts.clear()
        tokens.clear()
        identity.signOut()
    }

    /**
     * Renews the account token with the stored refresh token. A missing or refused refresh token
     * signs the device out of the account.
     */
    private suspend fun refreshAccountToken(): String {
        val refreshToken = accounts.refreshToken() ?: run {
            // With no refresh token the account cannot be renewed, so the device falls back to its
            // own identity before throwing.
            forgetAccount()
            identityChanged(session())
            throw OrgoApiException(HTTP_UNAUTHORIZED, SIGNED_OUT_MESSAGE)
        }
        val response = http.post(
            PATH_REFRESH,
            JSONObject().put("refresh_token", refreshToken),
        )
        if (response.status == HTTP_UNAUTHORIZED) {
            // Revoked, unknown, or expired: the only road back is signing in again.
            forgetAccount()
            identityChanged(session())
            throw OrgoApiException(response.status, SIGNED_OUT_MESSAGE)
        }
        if (!response.isSuccess) {
            throw OrgoApiException(
                response.status,
                response.messageIn("Signing in failed (HTTP ${response.status}).")
            )
        }
        val reply = response.body ?: throw OrgoApiException(response.status, "The server's answer carried no token.")
        // A refresh answer may leave out the account id; the signed-in one is then used, which
        // must be set because this runs only when accountId is non-null.
        val accountId = reply.optString("account_id").takeIf { it.isNotBlank() } ?: identity.accountId!!
        return storeAccountAnswer(reply, accountId)
    }

    /**
     * Stores a sign-in or refresh answer's tokens and signs the identity in to [accountId] with the
     * households its token names.
     */
    private fun storeAccountAnswer(reply: JSONObject, accountId: String): String {
        val token = reply.optString("token").takeIf { it.isNotBlank() }
            ?: throw OrgoApiException(HTTP_OK, "The server's answer carried no token.")
        val refreshToken = reply.optString("refresh_token").takeIf { it.isNotBlank() }
            ?: throw OrgoApiException(HTTP_OK, "The server's answer carried no refresh token.")
        accounts.writeRefreshToken(refreshToken)
        identity.signIn(accountId, householdIdsIn(token))
        // A missing expires_in is passed on as 0; what the store does with a zero lifetime is left
        // to TokenStore.
        keepToken(token, reply.optLong("expires_in"))
        return token
    }

    // ───────── household join and leave ─────────

    /**
     * Redeems a six-digit household invite [code]. A signed-in device renews its account token
     * afterwards; otherwise the token the server answers with is kept.
     */
    suspend fun joinHousehold(code: String): Session {
        // Only exactly six ASCII or Unicode digits pass; for example "12345a" and "1234567" are
        // both rejected before any request.
        if (code.length != INVITE_LENGTH || code.any { !it.isDigit() }) {
            throw OrgoApiException(HTTP_BAD_REQUEST, "Please enter a valid 6-digit invite code.")
        }
        var response = http.post(
            PATH_INVITE_REDEEM,
            JSONObject().put("code", code),
            bearer = currentToken(false),
        )
        // Only one retry: a second 401 falls through to the else branch below and is reported with
        // the server's message.
        if (response.status == HTTP_UNAUTHORIZED) {
            // One retry with a freshly minted token.
            response = http.post(
                PATH_INVITE_REDEEM,
                JSONObject().put("code", code),
                bearer = currentToken(true),
            )
        }
        val detail = response.body?.optString("detail") ?: ""
        when (response.status) {
            HTTP_OK -> {
                val token = response.body?.optString("token")?.takeIf { it.isNotBlank() }
                    ?: throw OrgoApiException(
                        response.status,
                        "The server accepted the code but sent no sign-in for the household.",
                    )
                if (identity.accountId != null) {
                    // A signed-in device throws away the token from the answer and renews its
                    // account token, so that the household claims come from the account.
                    tokens.clear()
                    currentToken(true)
                } else {
                    // The households are read from the claims in the answer's token, before the
                    // token is stored.
                    identity.joinHousehold(householdIdsIn(token))
                    keepToken(token, response.body?.optLong("expires_in") ?: 0L)
                }
            }
            HTTP_BAD_REQUEST -> throw OrgoApiException(
                response.status,
                if (detail.contains("own invite")) "You can't redeem your own invite code."
                else "Please enter a valid 6-digit invite code.",
            )
            HTTP_NOT_FOUND -> throw OrgoApiException(
                response.status,
                "That invite code wasn't found. Double-check the code and try again.",
            )
            HTTP_CONFLICT -> throw OrgoApiException(response.status, "You're already a member of this household.")
            HTTP_GONE -> throw OrgoApiException(
                response.status,
                if (detail.contains("expired")) "This invite has expired. Ask the household owner for a new one."
                else if (detail.contains("revoked")) "This invite has been revoked by the household owner."
                else "This invite code has already been used by someone else.",
            )
            HTTP_TOO_MANY_REQUESTS -> throw OrgoApiException(
                response.status,
                "Too many invalid invite codes. Try again in a few minutes.",
            )
            else -> throw OrgoApiException(
                response.status,
                response.messageIn("Joining failed (HTTP ${response.status})."),
            )
        }
        return identityChanged(session())
    }

    /**
     * Leaves the household. A member asks the server first and changes nothing locally if that fails;
     * an owner leaves only locally.
     */
    suspend fun leaveHousehold(): Session {
        // An owner is never asked at the server, so the server keeps the owner's household.
        if (!identity.ownsHousehold) {
            val response = authorizedPost(
                PATH_LEAVE,
                JSONObject().put("device_id", identity.installUserId),
            )
            if (!response.isSuccess) {
                throw OrgoApiException(
                    response.status,
                    response.messageIn("Leaving the household failed (HTTP ${response.status})."),
                )
            }
        }
        identity.leaveHousehold()
        // The stored token names the household just left.
        tokens.clear()
        return identityChanged(ensureSignedIn())
    }

    // Reads a JWT's payload without verifying it; null when it cannot be read.
    private fun claimsOf(token: String): JSONObject? {
        val payload = token.split('.').getOrNull(1) ?: return null
        return try {
            // URL-safe Base64 is used, as JWT payloads are; the padding is trimmed so that a
            // padded and an unpadded payload decode alike.
            val decoded = Base64.getUrlDecoder().decode(payload.trimEnd('='))
            JSONObject(String(decoded, Charsets.UTF_8))
        } catch (thrown: Throwable) {
            null
        }
    }

    /** The non-blank ids in a token's household_ids claim. */
    private fun householdIdsIn(token: String): List<String> {
        val ids = claimsOf(token)?.optJSONArray("household_ids") ?: return emptyList()
        // Blank and non-string entries are skipped, so ["a", "", "b"] gives [a, b].
        return (0 until ids.length()).mapNotNull { ids.optString(it).takeIf { s -> s.isNotBlank() } }
    }

    /**
     * Links this device, while signed out of any account, to another device's user by redeeming a
     * device-link [code].
     */
    suspend fun adoptHousehold(code: String): Session {
        if (identity.accountId != null) {
            throw OrgoApiException(HTTP_CONFLICT, "Sign out of your account before linking this phone with a code.")
        }
        val oldUserId = identity.currentUserId
        val response = http.post(
            PATH_REDEEM,
            JSONObject().put("code", code),
            bearer = currentToken(false),
        )
        when (response.status) {
            HTTP_OK, HTTP_CREATED -> {
                val canonical = response.body?.optString("canonical_user_id")?.takeIf { it.isNotBlank() }
                    ?: throw OrgoApiException(response.status, "The server accepted the code but named no household to join.")
                // The old user id is recorded so that its data can be moved to the canonical id
                // later.
                identity.adopt(canonical, oldUserId)
                // The stored token's subject is the old user id; mintedFor would reject it anyway,
                // but clearing it skips one request that would otherwise be refused.
                tokens.clear()          // the next token carries the canonical user id
                return identityChanged(ensureSignedIn())
            }
            HTTP_NOT_FOUND -> throw OrgoApiException(response.status, "That code is not recognised, or it has expired. Get a new one from the other device.")
            HTTP_GONE -> throw OrgoApiException(response.status, "That code has already been used. Get a new one from the other device.")
            else -> throw OrgoApiException(response.status, response.messageIn("Linking failed (HTTP ${response.status})."))
        }
    }

    /**
     * Asks the server to move what earlier user ids wrote over to the current one. Returns the total
     * the server reports as moved.
     */
    suspend fun runPendingMigrations(): Int {
        val pending = identity.pendingMigrations()
        if (pending.isEmpty()) return 0
        var moved = 0
        // A 400 or 403 drops that one migration and goes on; any other failure stops the walk and
        // keeps the rest for the next attempt.
        for (oldUserId in pending) {
            // The old id is the current one: nothing to move.
            if (oldUserId == identity.currentUserId) {
                // Adopting an id and then signing back in as it leaves a migration onto itself; it
                // is simply dropped.
                identity.forgetMigration(oldUserId)
                continue
            }
            val request = JSONObject().put("old_user_id", oldUserId)
            accounts.migrationToken(oldUserId)?.let { request.put("old_token", it) }
            val response = try {
                authorizedPost(PATH_MIGRATE, request)
            } catch (transport: OrgoNetworkException) {
                // A transport failure leaves this migration and every later one pending, for the
                // next attempt.
                break
            }
            if (!response.isSuccess) {
                // 400 and 403 are taken as final for that user id, so retrying it would never
                // succeed.
                if (response.status == HTTP_BAD_REQUEST || response.status == HTTP_FORBIDDEN) {
                    identity.forgetMigration(oldUserId)
                    accounts.forgetMigrationToken(oldUserId)
                    continue
                }
                break
            }
            // A successful answer without a total counts as zero moved, but the migration is still
            // dropped.
            moved += response.body?.optInt("total") ?: 0
            identity.forgetMigration(oldUserId)
            accounts.forgetMigrationToken(oldUserId)
        }
        return moved
    }

    /** Sends with the current token and, after a 401, once more with a renewed one. */
    private suspend fun authorizedGet(path: String): HttpResponse {
        val response = http.get(path, bearer = currentToken(false))
        // Only a 401 is retried, and only once; every other status goes back to the caller
        // unchanged.
        if (response.status != HTTP_UNAUTHORIZED) return response
        return http.get(path, bearer = currentToken(true))
    }

    private suspend fun authorizedDelete(path: String): HttpResponse {
        val response = http.delete(path, bearer = currentToken(false))
        if (response.status != HTTP_UNAUTHORIZED) return response
        return http.delete(path, bearer = currentToken(true))
    }

    private suspend fun authorizedPost(path: String, body: JSONObject): HttpResponse {
        val response = http.post(path, body, bearer = currentToken(false))
        if (response.status != HTTP_UNAUTHORIZED) return response
        return http.post(path, body, bearer = currentToken(true))
    }

    // ───────── token exchange ─────────

    // Failed exchanges back off; while blocked, callers get the last failure instead of a new request.
    // A success resets it.
    private var consecutiveExchangeFailures: Int = 0
    private var exchangeBlockedUntil: Long? = null
    private var lastExchangeFailure: Exception? = null

    private suspend fun mintToken(userId: String): String {
        val blockedUntil = exchangeBlockedUntil
        val remembered = lastExchangeFailure
        // All three must hold; once the deadline passes, the next call goes to the server again
        // even though the failure count remains.
        if (blockedUntil != null && now() < blockedUntil && remembered != null) {
            AppLogger.debugOnce(
                "token-exchange-backoff",
                "Token exchange backing off for ${(blockedUntil - now()) / MILLIS_PER_SECOND}s " +
                    "after $consecutiveExchangeFailures failure(s)",
            )
            // Throwing the remembered exception gives every caller the same failure without
            // sending a request.
            throw remembered
        }
        try {
            val token = exchangeToken(userId)
            consecutiveExchangeFailures = 0
            exchangeBlockedUntil = null
            lastExchangeFailure = null
            AppLogger.info("JWT token obtained from server")
            return token
        } catch (apiError: OrgoApiException) {
            recordExchangeFailure(apiError, retryAfterSeconds = apiError.retryAfterSeconds)
            throw apiError
        } catch (networkError: OrgoNetworkException) {
            AppLogger.warning("Token exchange error: ${networkError.cause?.message ?: networkError.message}")
            recordExchangeFailure(networkError, retryAfterSeconds = null)
            throw networkError
        }
    }

    private fun recordExchangeFailure(failure: Exception, retryAfterSeconds: Long?) {
        // The count keeps growing until a success, so every failure in a row lengthens the backoff
        // that TokenExchangeBackoff works out.
        consecutiveExchangeFailures += 1
        lastExchangeFailure = failure
        // For example, a delay of 4 seconds gives a block that ends now + 4,000 ms.
        exchangeBlockedUntil = now() +
            TokenExchangeBackoff.delaySeconds(consecutiveExchangeFailures, retryAfterSeconds) * MILLIS_PER_SECOND
    }

    private suspend fun exchangeToken(userId: String): String {
        // The households to claim: the user itself, those already known, and any the app supplies.
        val claimed = runCatching { householdUserIds() }.getOrDefault(emptyList())
        // The user id comes first and duplicates are dropped, so for user "u", known ["h"] and
        // supplied ["u", "h", ""] the list sent is [u, h].
        val householdIds = ((listOf(userId) + identity.householdIds + claimed)
            .filter { it.isNotBlank() }.distinct())
        val response = http.post(
            PATH_TOKEN,
            JSONObject()
                .put("user_id", userId)
                .put("household_ids", JSONArray(householdIds)),
            proxyKey = proxyKey,
        )
        if (!response.isSuccess) AppLogger.warning("Token exchange failed (HTTP ${response.status})")
        // Read for every status, so that 401, 429 and other failures all carry the server's
        // Retry-After into the backoff.
        val retryAfter = TokenExchangeBackoff.retryAfterSeconds(response.header("Retry-After"))
        when (response.status) {
            HTTP_UNAUTHORIZED -> throw OrgoApiException(
                response.status,
                "The server refused this build's key. Install a current build of Kestrelbox.",
                retryAfter,
            )
            HTTP_TOO_MANY_REQUESTS -> throw OrgoApiException(
                response.status,
                "Too many sign-in attempts. Wait a minute and try again.",
                retryAfter,
            )
            else -> Unit
        }
        if (!response.isSuccess) {
            throw OrgoApiException(
                response.status,
                response.messageIn("Signing in failed (HTTP ${response.status})."),
                retryAfter,
            )
        }
        val token = response.body?.optString("token")?.takeIf { it.isNotBlank() }
            ?: throw OrgoApiException(response.status, "The server's answer carried no token.")
        keepToken(token, response.body?.optLong("expires_in") ?: 0L)
        return token
    }

    // ───────── wire parsing ─────────

    /**
     * The human-readable reason inside a failed answer, else [fallback]. Checked in order: the
     * answer's error, the message inside a JSON detail, then a plain detail.
     */
    private fun HttpResponse.messageIn(fallback: String): String {
        val answer = body
        // A non-string "error", for example an object or a number, is skipped instead of being
        // shown as JSON text.
        val explicit = (answer?.opt("error") as? String)?.takeIf { it.isNotBlank() }
            ?: accountDetail()?.optString("message")?.takeIf { it.isNotBlank() }
            ?: (answer?.opt("detail") as? String)?.takeIf { it.isNotBlank() }
        return explicit ?: fallback
    }

    /** The machine-readable error code inside a JSON detail, if any. */
    private fun HttpResponse.errorCodeIn(): String? =
        accountDetail()?.optString("error_code")?.takeIf { it.isNotBlank() }

    /** The answer's detail when it is a JSON object sent as a string. */
    private fun HttpResponse.accountDetail(): JSONObject? {
        val detail = body?.opt("detail") as? String ?: return null
        // Only a detail that starts with "{" is parsed; a plain-text detail is left for messageIn
        // to show as it stands.
        if (!detail.startsWith("{")) return null
        return runCatching { JSONObject(detail) }.getOrNull()
    }

    companion object {
        /** Length of a device-link code. */
        const val CODE_LENGTH = 8

        /** The characters a device-link code may hold: digits 2 to 9 and the letters other than I and O. */
        private const val CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

        private const val PATH_TOKEN = "v1/auth/token"
        private const val PATH_LEGACY_REFRESH = "v1/auth/refresh"
        private const val PATH_HOUSEHOLD = "v1/auth/household"

        private const val MILLIS_PER_SECOND = 1_000L

        /** The shortest gap between two renewals issued in reply to a refused token. */
        const val REJECTION_RENEWAL_COOLDOWN_MILLIS = 30_000L
        private const val PATH_REDEEM = "v1/device-link/redeem"

        private const val PATH_INVITE_REDEEM = "v1/invites/redeem"
        private const val PATH_LEAVE = "v1/household/leave"
        private const val INVITE_LENGTH = 6
        private const val HTTP_CONFLICT = 409
        private const val PATH_MIGRATE = "v1/identity/migrate"
        private const val PATH_GOOGLE = "v1/account/signin/google"
        private const val PATH_APPLE = "v1/account/signin/apple"
        private const val PATH_REFRESH = "v1/account/refresh"
        private const val PATH_ACCOUNT = "v1/account"
        private const val PATH_SESSIONS = "v1/account/sessions"
        private const val PATH_IDENTITIES = "v1/account/identities"

        /** The device name sent to the server is clipped to this length. */
        private const val DEVICE_NAME_LIMIT = 80

        private const val HTTP_FORBIDDEN = 403

        const val SIGNED_OUT_MESSAGE =
            "You were signed out of your account. Sign in again in Settings to get your household back."
        private const val HTTP_OK = 200
        private const val HTTP_CREATED = 201
        private const val HTTP_BAD_REQUEST = 400
        private const val HTTP_UNAUTHORIZED = 401
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_GONE = 410
        private const val HTTP_TOO_MANY_REQUESTS = 429

        /** Drops whitespace and hyphens and upper-cases the rest. */
        fun normaliseCode(raw: String): String =
            raw.filterNot { it.isWhitespace() || it == '-' }.uppercase()

        /** What is wrong with [code], or null when it is well formed. */
        fun codeProblem(code: String): CodeProblem? = when {
            code.isEmpty() -> CodeProblem.Empty
            code.length != CODE_LENGTH -> CodeProblem.WrongLength
            // The letters are checked against the upper-case alphabet only, so a code should go
            // through normaliseCode first.
            code.any { it !in CODE_ALPHABET } -> CodeProblem.InvalidCharacters
            else -> null
        }

        /** The first character of [code] outside the code alphabet, or null when there is none. */
        fun unusableCharacter(code: String): Char? = code.firstOrNull { it !in CODE_ALPHABET }

        /**
         * What to do after the server refused a token:
         *  - the stored token is not the one refused → use the stored one;
         *  - no stored token while a renewal is in flight → wait for that renewal;
         *  - the last renewal after a refusal was within the cooldown → give up;
         *  - otherwise → renew.
         */
        fun rejectionDecision(
            currentToken: String?,
            rejectedAuthorization: String?,
            exchangeInFlight: Boolean,
            lastRenewal: Long?,
            now: Long,
        ): RejectionDecision {
            val headerToken = rejectedAuthorization
            return when {
                // The stored token is compared with the whole refused header, "Bearer " included.
                // A null header with a stored token therefore counts as a different token.
                currentToken != null && "Bearer $currentToken" != headerToken -> RejectionDecision.UseCurrent
                // A stored token takes priority here, so waiting happens only when nothing is
                // stored yet.
                currentToken == null && exchangeInFlight -> RejectionDecision.AwaitInFlight
                // For example, a renewal at 10,000 ms and a refusal at 35,000 ms gives a 25,000 ms
                // gap, under the 30,000 ms cooldown, so the answer is Refuse.
                lastRenewal != null && (now - lastRenewal) < REJECTION_RENEWAL_COOLDOWN_MILLIS -> RejectionDecision.Refuse
                else -> RejectionDecision.Renew
            }
        }
    }
}
