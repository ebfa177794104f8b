/*
 * The backend's media routes: linking a Plex account to the signed-in user, the household's
 * published Jellyfin library index, Jellyfin Quick Connect requests between members and the
 * owner's device, and the household's Jellyfin member users, as PlexIdentityLinker,
 * JellyfinIndexServerClient and JellyfinQuickConnectServerClient call them. In-memory.
 */
package ai.zallavel.stubs

import org.json.JSONArray
import org.json.JSONObject

/** Plex account id → the user it is linked to. */
private fun BackendStub.plexLinks() = state("media.plexLinks") { HashMap<String, String>() }
/** Household owner → published Jellyfin index. */
private fun BackendStub.jellyfinIndexes() = state("media.jellyfinIndexes") { HashMap<String, JSONObject>() }
/** User → their Quick Connect request `{code, status, message?, jellyfin_user_id?}`. */
private fun BackendStub.quickConnect() = state("media.quickConnect") { LinkedHashMap<String, JSONObject>() }
/** User → Jellyfin user id of an approved member. */
private fun BackendStub.jellyfinMembers() = state("media.jellyfinMembers") { LinkedHashMap<String, String>() }

/** What the household calls [user]: the owner's name for the member, else the member's own, else none. */
private fun BackendStub.memberName(user: String): String {
    val row = householdOf(householdOwnerOf(user)).members[user]
    return listOf("assigned_name", "display_name").map { row?.optString(it).orEmpty() }.firstOrNull { it.isNotBlank() }.orEmpty()
}

fun BackendStub.installMediaRoutes() {
    route("POST", "v1/identity/link-plex") { call ->
        val user = call.user()
        val account = call.json().opt("plex_account_id")?.toString()?.takeIf { it.isNotEmpty() && it != "null" }
            ?: refuse(422, "plex_account_id required")
        val before = plexLinks()[account]
        plexLinks()[account] = user
        reply(200, JSONObject().put("linked_user_id", user).put("plex_swapped", before != null && before != user))
    }
    route("GET", "v1/jellyfin-library") { call ->
        val owner = householdOwnerOf(call.user())
        reply(200, JSONObject().put("index", jellyfinIndexes()[owner] ?: JSONObject.NULL))
    }
    route("PUT", "v1/jellyfin-library") { call ->
        val user = call.user()
        if (householdOwnerOf(user) != user) refuse(403, "Only the owner publishes the library index")
        jellyfinIndexes()[user] = call.json()
        reply(200, JSONObject().put("index", jellyfinIndexes()[user]))
    }
    route("POST", "v1/jellyfin/quick-connect") { call ->
        val user = call.user()
        val code = call.json().optString("code").ifEmpty { refuse(422, "code required") }
        val request = JSONObject().put("code", code).put("status", "pending")
        jellyfinMembers()[user]?.let { request.put("jellyfin_user_id", it) }
        quickConnect()[user] = request
        reply(200, JSONObject().put("request", request))
    }
    route("GET", "v1/jellyfin/quick-connect") { call ->
        reply(200, JSONObject().put("request", quickConnect()[call.user()] ?: JSONObject.NULL))
    }
    route("GET", "v1/jellyfin/quick-connect/pending") { call ->
        val owner = call.user()
        if (householdOwnerOf(owner) != owner) refuse(403, "Only the owner's device approves")
        val rows = quickConnect().filter { (user, r) -> householdOwnerOf(user) == owner && r.optString("status") == "pending" }
            .map { (user, r) ->
                JSONObject().put("user_id", user).put("code", r.getString("code")).put("is_owner", user == owner)
                    .put("name", memberName(user)).put("jellyfin_user_id", r.opt("jellyfin_user_id") ?: JSONObject.NULL)
            }
        reply(200, JSONObject().put("requests", JSONArray(rows)).put("poll_seconds", 5))
    }
    route("POST", "v1/jellyfin/quick-connect/result") { call ->
        val owner = call.user()
        val body = call.json()
        val user = body.optString("user_id")
        val request = quickConnect()[user]?.takeIf { it.optString("code") == body.optString("code") && householdOwnerOf(user) == owner }
            ?: refuse(404, "No such request")
        val ok = body.optBoolean("ok")
        request.put("status", if (ok) "approved" else "failed")
        body.optString("message").takeIf { it.isNotEmpty() }?.let { request.put("message", it) }
        if (ok) body.optString("jellyfin_user_id").takeIf { it.isNotEmpty() }?.let { jellyfinMembers()[user] = it }
        reply(200, JSONObject().put("request", request))
    }
    route("GET", "v1/jellyfin/member-users") { call ->
        val owner = householdOwnerOf(call.user())
        val rows = jellyfinMembers().filter { (user, _) -> householdOwnerOf(user) == owner }
            .map { (user, jid) -> JSONObject().put("user_id", user).put("jellyfin_user_id", jid).put("enabled", true) }
        reply(200, JSONObject().put("users", JSONArray(rows)))
    }
}
