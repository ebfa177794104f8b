/*
 * Part of the backend stand-in (BackendStub): accounts (Google/Apple sign-in, refresh, sessions,
 * identities, deletion), identity migration and device links. The provider tokens are read as
 * JWT-shaped (claims `sub` and `email`), as the providers' ID tokens are; nothing is verified
 * against a provider.
 */
package ai.zallavel.stubs

import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** One account: its sign-ins (provider to subject and email) and its live sessions by session id. */
class StubAccount(val id: String, var primaryEmail: String?) {
    val identities = LinkedHashMap<String, Pair<String, String?>>()
    val sessions = HashMap<String, String>()
}

fun BackendStub.accounts(): MutableMap<String, StubAccount> = state("accounts") { LinkedHashMap<String, StubAccount>() }

/** Device-link codes: code to (canonical user, expiry seconds); and links made, by device user. */
private fun BackendStub.linkCodes() = state("device-link.codes") { HashMap<String, Pair<String, Double>>() }
private fun BackendStub.links() = state("device-link.links") { LinkedHashMap<String, JSONObject>() }

/** The ids of the households a token for [userId] names: the user's own and the one it joined. */
fun BackendStub.householdIdsOf(userId: String): List<String> = listOf(userId, householdOwnerOf(userId)).distinct()

private fun BackendStub.accountToken(account: StubAccount, deviceName: String): JSONObject {
    val sessionId = UUID.randomUUID().toString()
    account.sessions[sessionId] = deviceName
    return JSONObject()
        .put("account_id", account.id)
        .put("token", issueToken(account.id, householdOwnerOf(account.id), householdIdsOf(account.id)))
        .put("refresh_token", "$sessionId.${UUID.randomUUID()}")
        .put("expires_in", tokenLifetimeSeconds)
}

private fun accountError(status: Int, code: String, message: String): Nothing =
    refuse(status, JSONObject().put("error_code", code).put("message", message).toString())

fun BackendStub.installAccountRoutes() {
    fun signIn(call: BackendStub.Call, provider: String, tokenField: String): BackendStub.Reply {
        if (call.header("X-Orgo-Proxy-Key") != proxyKey) refuse(401, "Invalid proxy key")
        val legacyUser = call.user()
        val body = call.json()
        val claims = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(body.getString(tokenField).split('.')[1])))
        }.getOrNull() ?: accountError(401, "token_invalid", "The $provider token could not be read")
        if (provider == "apple" && claims.optString("nonce").let { it.isNotEmpty() && it != body.optString("nonce") }) {
            accountError(401, "nonce_mismatch", "The nonce does not match")
        }
        val subject = claims.optString("sub").ifBlank { accountError(401, "token_invalid", "No subject") }
        val email = claims.optString("email").takeIf { it.isNotBlank() }
        val account = accounts().values.firstOrNull { it.identities[provider]?.first == subject }
            ?: StubAccount(UUID.randomUUID().toString(), email).also {
                it.identities[provider] = subject to email
                accounts()[it.id] = it
            }
        return reply(200, accountToken(account, body.optString("device_name"))
            .put("legacy_user_id_differs", legacyUser != account.id))
    }
    route("POST", "v1/account/signin/google") { signIn(it, "google", "id_token") }
    route("POST", "v1/account/signin/apple") { signIn(it, "apple", "identity_token") }
    route("POST", "v1/account/refresh") { call ->
        val refreshToken = call.json().optString("refresh_token")
        val sessionId = refreshToken.substringBefore('.')
        val account = accounts().values.firstOrNull { sessionId in it.sessions } ?: refuse(401, "Refresh token revoked")
        val deviceName = account.sessions.remove(sessionId).orEmpty()
        reply(200, accountToken(account, deviceName))
    }
    route("GET", "v1/account") { call ->
        val account = accounts()[call.user()] ?: refuse(404, "No account")
        reply(200, JSONObject()
            .put("account", JSONObject().put("primary_email", account.primaryEmail ?: JSONObject.NULL))
            .put("identities", identitiesJson(account)))
    }
    route("DELETE", "v1/account") { call ->
        accounts().remove(call.user()) ?: refuse(404, "No account")
        reply(200, JSONObject().put("deleted", true))
    }
    route("DELETE", "v1/account/sessions/{id}") { call ->
        val account = accounts()[call.user()] ?: refuse(404, "No account")
        account.sessions.remove(call.params.getValue("id")) ?: refuse(404, "No such session")
        reply(200, JSONObject().put("revoked", true))
    }
    route("DELETE", "v1/account/identities/{provider}") { call ->
        val account = accounts()[call.user()] ?: refuse(404, "No account")
        val provider = call.params.getValue("provider")
        if (provider !in account.identities) refuse(404, "No such sign-in")
        if (account.identities.size == 1) accountError(409, "last_identity", "The only sign-in cannot be removed")
        account.identities.remove(provider)
        if (account.identities.values.none { it.second == account.primaryEmail }) {
            account.primaryEmail = account.identities.values.firstNotNullOfOrNull { it.second }
        }
        reply(200, JSONObject().put("identities", identitiesJson(account)))
    }
    route("POST", "v1/identity/migrate") { call ->
        val user = call.user()
        val old = call.json().optString("old_user_id").ifBlank { refuse(400, "old_user_id required") }
        if (old == user) refuse(400, "Nothing to migrate")
        // The old token proves the caller held the old identity, when one is sent.
        call.json().optString("old_token").takeIf { it.isNotBlank() }?.let { oldToken ->
            if (claimsOf(oldToken)?.optString("sub") != old) refuse(403, "The old token does not belong to that user")
        }
        val total = tables().values.sumOf { it.reassign(old, user) }
        reply(200, JSONObject().put("total", total))
    }

    route("POST", "v1/device-link/generate") { call ->
        val user = call.user()
        val now = RecordTable.now()
        val live = linkCodes().filterValues { (owner, expires) -> owner == user && expires > now }
        if (live.size >= MAX_LIVE_LINK_CODES) return@route reply(429, JSONObject().put("error", "Too many active codes"))
        val alphabet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        val code = (1..8).map { alphabet.random() }.joinToString("")
        val expiresAt = now + LINK_CODE_SECONDS
        linkCodes()[code] = user to expiresAt
        reply(200, JSONObject().put("code", code).put("expires_at", expiresAt))
    }
    route("POST", "v1/device-link/redeem") { call ->
        val device = call.user()
        val code = call.json().optString("code")
        val (canonical, expires) = linkCodes()[code] ?: refuse(404, "Unknown code")
        if (expires < RecordTable.now()) refuse(410, "Code expired")
        linkCodes().remove(code)
        links()[device] = JSONObject().put("device_user_id", device).put("canonical_user_id", canonical)
            .put("linked_at", RecordTable.now()).put("linked_via", "code")
        reply(200, JSONObject().put("canonical_user_id", canonical))
    }
    route("GET", "v1/device-link/list/{uid}") { call ->
        val user = call.user()
        if (call.params["uid"] != user) refuse(403, "Not yours")
        reply(200, JSONObject().put("devices", JSONArray(links().values.filter { it.optString("canonical_user_id") == user })))
    }
    route("DELETE", "v1/device-link/{deviceUserId}") { call ->
        val user = call.user()
        val link = links()[call.params.getValue("deviceUserId")] ?: refuse(404, "No such link")
        if (link.optString("canonical_user_id") != user) refuse(403, "Not yours")
        links().remove(call.params.getValue("deviceUserId"))
        reply(200, JSONObject().put("unlinked", true))
    }
}

private fun identitiesJson(account: StubAccount) = JSONArray(account.identities.map { (provider, pair) ->
    JSONObject().put("provider", provider).put("email", pair.second ?: JSONObject.NULL)
})

private const val MAX_LIVE_LINK_CODES = 3
private const val LINK_CODE_SECONDS = 600.0
