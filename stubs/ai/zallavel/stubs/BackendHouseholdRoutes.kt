/*
 * Part of the backend stand-in (BackendStub): plans and entitlement, households, members and their
 * profiles, invites, seats, the household's media server and shared settings, and the per-member
 * request quota. Every account starts on the free plan; only a test's own [setPlan] or
 * [acceptSeatTransaction] call changes what is paid for.
 */
package ai.zallavel.stubs

import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** What an owner pays for. [source] is "none" on the free plan. */
data class StubPlan(
    val tier: String = "free",
    val source: String = "none",
    val includedMemberSeats: Int = 0,
    val purchasedMemberSeats: Int = 0,
    val billingPeriod: String? = null,
    val expiresAt: String? = null,
)

/** One owner's household: profile rows by user id (the owner's included) and invites by id. */
class StubHousehold(val owner: String) {
    val members = LinkedHashMap<String, JSONObject>()
    val invites = LinkedHashMap<String, JSONObject>()
    var mediaServer: JSONObject? = null
}

private fun BackendStub.plans() = state("household.plans") { HashMap<String, StubPlan>() }
private fun BackendStub.memberOf() = state("household.memberOf") { ConcurrentHashMap<String, String>() }
private fun BackendStub.households() = state("household.households") { HashMap<String, StubHousehold>() }
private fun BackendStub.seatTransactions() = state("household.seatTransactions") { HashMap<String, Pair<String, Int>>() }
private fun BackendStub.householdSettings() = state("household.settings") { HashMap<String, JSONObject>() }
private fun BackendStub.jellyfinLinks() = state("household.jellyfinLinks") { HashMap<String, JSONObject>() }
private fun BackendStub.requestCounts() = state("household.requestCounts") { HashMap<Pair<String, LocalDate>, Int>() }

/** Removal notices the owner sent, by removed user; read by tests. */
fun BackendStub.removalNotices(): MutableList<String> = state("household.removalNotices") { ArrayList<String>() }

/** A test's own call: puts [ownerId] on a plan. */
fun BackendStub.setPlan(ownerId: String, plan: StubPlan) = synchronized(this) { plans()[ownerId] = plan }

/** A test's own call: the store vouches for [signedTransaction] as a purchase of [seats] seats by [ownerId]. */
fun BackendStub.acceptSeatTransaction(signedTransaction: String, ownerId: String, seats: Int) {
    seatTransactions()[signedTransaction] = ownerId to seats
}

fun BackendStub.planOf(ownerId: String): StubPlan = plans()[ownerId] ?: StubPlan()

/** The household [ownerId] owns, made with its owner row on first use. */
fun BackendStub.householdOf(ownerId: String): StubHousehold = households().getOrPut(ownerId) {
    StubHousehold(ownerId).also {
        it.members[ownerId] = JSONObject().put("user_id", ownerId).put("role", "owner").put("joined_at", RecordTable.now())
    }
}

/** Whether [userId] may act in [ownerId]'s household: its owner or one of its members. */
fun BackendStub.isInHousehold(userId: String, ownerId: String) = userId == ownerId || memberOf()[userId] == ownerId

/**
 * Counts one request by [userId] against the daily limit its owner set, refusing with the
 * `request_limit_reached` 429 once the limit is used up. Owners and unlimited members pass.
 */
fun BackendStub.chargeRequest(userId: String) {
    val owner = memberOf()[userId] ?: return
    val limit = householdOf(owner).members[userId]?.takeIf { it.has("request_limit") }?.optInt("request_limit") ?: return
    val today = LocalDate.now(ZoneOffset.UTC)
    val used = requestCounts()[userId to today] ?: 0
    if (used >= limit) {
        val resetsAt = today.plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC).toDouble()
        refuse(429, JSONObject().put("code", "request_limit_reached").put("limit", limit).put("resets_at", resetsAt))
    }
    requestCounts()[userId to today] = used + 1
}

private val PROFILE_FIELDS = listOf("display_name", "icon", "role", "max_age", "request_limit", "plex_invite_email", "joined_at")

fun BackendStub.installHouseholdRoutes() {
    route("GET", "v1/entitlement") { call ->
        val user = call.user()
        val owner = householdOwnerOf(user)
        val plan = planOf(owner)
        val member = owner != user
        val body = JSONObject()
            .put("tier", plan.tier)
            .put("entitlement_source", plan.source)
            .put("included_member_seats", plan.includedMemberSeats)
            .put("purchased_member_seats", plan.purchasedMemberSeats)
            .put("household_owner_name", if (member) householdOf(owner).members[owner]?.optString("display_name") ?: JSONObject.NULL else JSONObject.NULL)
            .put("purchase_ui_allowed", !member)
            .put("expires_at", plan.expiresAt ?: JSONObject.NULL)
            .put("billing_period", plan.billingPeriod ?: JSONObject.NULL)
        reply(200, body)
    }
    route("GET", "v1/household/me") { call ->
        val user = call.user()
        val owner = memberOf()[user] ?: return@route reply(200, JSONObject().put("role", "owner"))
        val row = householdOf(owner).members[user]
        reply(200, JSONObject().put("role", "member").put("household", JSONObject()
            .put("owner_user_id", owner)
            .put("redeemed_at", row?.opt("joined_at") ?: JSONObject.NULL)
            .put("invite_code", row?.opt("invite_code") ?: JSONObject.NULL)))
    }
    route("GET", "v1/households/{owner}/members") { call ->
        val owner = call.params.getValue("owner")
        if (!isInHousehold(call.user(), owner)) refuse(403, "Not a member of this household")
        val household = householdOf(owner)
        val pending = household.invites.values.filter { it.optString("status") == "pending" }
        reply(200, JSONObject().put("members", JSONArray(household.members.values))
            .put("pending_invites", JSONArray(pending)))
    }
    route("GET", "v1/households/{owner}/owner-profile") { call ->
        val owner = call.params.getValue("owner")
        if (!isInHousehold(call.user(), owner)) refuse(403, "Not a member of this household")
        reply(200, JSONObject().put("profile", householdOf(owner).members.getValue(owner)))
    }
    route("PUT", "v1/households/{owner}/members/{uid}") { call ->
        val user = call.user()
        val owner = call.params.getValue("owner")
        val uid = call.params.getValue("uid")
        if (user != owner && user != uid) refuse(403, "Only the owner may change another member")
        if (!isInHousehold(uid, owner)) refuse(404, "No such member")
        val row = householdOf(owner).members.getValue(uid)
        val body = call.json()
        for (field in PROFILE_FIELDS) if (body.has(field)) row.put(field, body.get(field))
        if (body.has("display_name")) row.put("display_name_updated_at", RecordTable.now())
        if (user == uid && body.has("display_name")) row.put("self_display_name", body.get("display_name"))
        // The owner's name for a member is the name the roster lists.
        if (user != uid && body.has("display_name")) row.put("assigned_name", body.get("display_name"))
        if (body.optBoolean("clear_max_age")) row.remove("max_age")
        if (body.optBoolean("clear_request_limit")) row.remove("request_limit")
        reply(200, JSONObject().put("profile", row))
    }
    route("PUT", "v1/households/{owner}/members/{uid}/jellyfin-access") { call ->
        val owner = call.params.getValue("owner")
        if (call.user() != owner) refuse(403, "Only the owner may grant access")
        val row = householdOf(owner).members[call.params.getValue("uid")] ?: refuse(404, "No such member")
        row.put("jellyfin_access", true)
        reply(200, JSONObject().put("profile", row))
    }
    route("DELETE", "v1/households/{owner}/members/{uid}") { call ->
        val owner = call.params.getValue("owner")
        val uid = call.params.getValue("uid")
        if (call.user() != owner) refuse(403, "Only the owner may remove members")
        if (uid == owner || memberOf()[uid] != owner) refuse(404, "No such member")
        endMembership(uid, owner, "revoked")
        reply(200, JSONObject().put("removed", uid))
    }
    route("POST", "v1/household/notify-removal") { call ->
        call.user()
        removalNotices().add(call.json().optString("removed_user_id"))
        reply(200, JSONObject().put("notified", true))
    }
    route("POST", "v1/household/seats") { call ->
        val user = call.user()
        val transaction = call.json().optString("signed_transaction")
        val (buyer, seats) = seatTransactions()[transaction] ?: refuse(400, "The purchase could not be verified")
        if (buyer != user) refuse(403, "The purchase belongs to another account")
        val already = seatTransactions().remove(transaction) == null
        val plan = planOf(user)
        val updated = plan.copy(purchasedMemberSeats = plan.purchasedMemberSeats + seats)
        plans()[user] = updated
        reply(200, JSONObject().put("ok", true).put("purchased_member_seats", updated.purchasedMemberSeats)
            .put("included_member_seats", updated.includedMemberSeats).put("already_granted", already))
    }
    route("GET", "v1/household/media-server") { call ->
        // A household that never chose one is on Plex, the household default.
        val active = householdOf(householdOwnerOf(call.user())).mediaServer ?: JSONObject().put("kind", "plex")
        reply(200, JSONObject().put("active", active))
    }
    route("PUT", "v1/household/media-server") { call ->
        val user = call.user()
        if (householdOwnerOf(user) != user) refuse(403, "Only the owner may choose the media server")
        val body = call.json()
        householdOf(user).mediaServer = body.optJSONObject("active") ?: body
        reply(200, JSONObject().put("active", householdOf(user).mediaServer))
    }
    route("GET", "v1/jellyfin-user-link") { call ->
        val user = call.user()
        val owner = householdOwnerOf(user)
        val access = householdOf(owner).members[user]?.opt("jellyfin_access") ?: JSONObject.NULL
        reply(200, JSONObject().put("jellyfin_access", access).put("link", jellyfinLinks()[user] ?: JSONObject.NULL))
    }
    route("PUT", "v1/jellyfin-user-link") { call ->
        val user = call.user()
        jellyfinLinks()[user] = call.json()
        reply(200, JSONObject().put("link", jellyfinLinks()[user]))
    }
    route("GET", "v1/household-settings") { call ->
        call.user()
        val rows = call.userIds().mapNotNull { householdSettings()[it] }
        reply(200, JSONObject().put("settings", JSONArray(rows)))
    }
    route("PUT", "v1/household-settings/{uid}") { call ->
        val uid = call.params.getValue("uid")
        if (call.user() != uid) refuse(403, "Only the owner may change household settings")
        householdSettings()[uid] = call.json().put("user_id", uid)
        reply(200, JSONObject().put("settings", householdSettings()[uid]))
    }

    route("POST", "v1/invites") { call ->
        val user = call.user()
        if (memberOf()[user] != null) refuse(403, "Household members cannot create invites; ask the owner.")
        val plan = planOf(user)
        if (plan.tier != "household") refuse(403, "Your plan does not include household invites.")
        val household = householdOf(user)
        val taken = household.members.size - 1 + household.invites.values.count { it.optString("status") == "pending" }
        val seats = plan.includedMemberSeats + plan.purchasedMemberSeats
        if (taken >= seats) {
            refuse(402, JSONObject().put("error", "seats_full").put("message", "Every seat is taken")
                .put("included_member_seats", plan.includedMemberSeats).put("purchased_member_seats", plan.purchasedMemberSeats))
        }
        val body = call.json()
        val id = UUID.randomUUID().toString()
        var code: String
        do code = (100000..999999).random().toString() while (allInvites().any { it.optString("code") == code })
        val invite = JSONObject().put("invite_id", id).put("code", code)
            .put("assigned_name", body.optString("assigned_name")).put("status", "pending")
            .put("expires_at", RecordTable.now() + INVITE_SECONDS).put("owner_user_id", user)
            .put("jellyfin_access", body.optBoolean("jellyfin_access"))
        household.invites[id] = invite
        reply(201, JSONObject().put("invite_id", id).put("code", code).put("expires_at", invite.get("expires_at")))
    }
    route("GET", "v1/invites") { call ->
        reply(200, JSONObject().put("invites", JSONArray(householdOf(call.user()).invites.values)))
    }
    route("GET", "v1/invites/by-code/{code}") { call ->
        call.user()
        val invite = allInvites().firstOrNull { it.optString("code") == call.params["code"] } ?: refuse(404, "No such invite")
        reply(200, JSONObject().put("invite", JSONObject().put("status", invite.optString("status"))))
    }
    route("PATCH", "v1/invites/{code}") { call ->
        val invite = householdOf(call.user()).invites.values.firstOrNull { it.optString("code") == call.params["code"] }
            ?: refuse(404, "No such invite")
        val body = call.json()
        for (field in listOf("assigned_name", "plex_invite_email")) if (body.has(field)) invite.put(field, body.get(field))
        reply(200, JSONObject().put("invite", invite))
    }
    route("DELETE", "v1/invites/{id}") { call ->
        val user = call.user()
        val invite = householdOf(user).invites[call.params.getValue("id")] ?: refuse(404, "No such invite")
        invite.put("status", "revoked")
        invite.optString("redeemed_by").takeIf { it.isNotBlank() && memberOf()[it] == user }?.let { endMembership(it, user, "revoked") }
        reply(200, JSONObject().put("revoked", true))
    }
    route("POST", "v1/invites/redeem") { call ->
        val user = call.user()
        val code = call.json().optString("code")
        if (code.length != 6 || code.any { !it.isDigit() }) refuse(400, "A 6-digit code is required")
        val invite = allInvites().firstOrNull { it.optString("code") == code } ?: refuse(404, "No such invite")
        val owner = invite.getString("owner_user_id")
        if (owner == user) refuse(400, "You can't redeem your own invite")
        when {
            invite.optString("status") == "revoked" -> refuse(410, "This invite was revoked")
            invite.optString("status") != "pending" -> refuse(410, "This invite was already used")
            invite.optDouble("expires_at") < RecordTable.now() -> refuse(410, "This invite has expired")
        }
        if (memberOf()[user] == owner) refuse(409, "Already a member")
        invite.put("status", "redeemed").put("redeemed_by", user)
        memberOf()[user] = owner
        householdOf(owner).members[user] = JSONObject().put("user_id", user).put("role", "member")
            .put("assigned_name", invite.optString("assigned_name")).put("joined_at", RecordTable.now())
            .put("invite_id", invite.getString("invite_id")).put("invite_code", code)
            .put("jellyfin_access", invite.optBoolean("jellyfin_access"))
            .apply { invite.optString("plex_invite_email").takeIf { it.isNotBlank() }?.let { put("plex_invite_email", it) } }
        reply(200, JSONObject().put("token", issueToken(user, owner, listOf(user, owner))).put("expires_in", tokenLifetimeSeconds))
    }
    route("POST", "v1/household/leave") { call ->
        val user = call.user()
        val owner = memberOf()[user] ?: return@route reply(200, JSONObject().put("left", JSONArray()))
        endMembership(user, owner, "left")
        reply(200, JSONObject().put("left", JSONArray().put(owner)))
    }
}

private fun BackendStub.allInvites() = households().values.flatMap { it.invites.values }

/** Ends [userId]'s membership of [owner]'s household; its invite, if any, takes [inviteStatus]. */
private fun BackendStub.endMembership(userId: String, owner: String, inviteStatus: String) {
    memberOf().remove(userId)
    val household = householdOf(owner)
    household.members.remove(userId)
    household.invites.values.filter { it.optString("redeemed_by") == userId && it.optString("status") == "redeemed" }
        .forEach { it.put("status", inviteStatus) }
}

private const val INVITE_SECONDS = 7 * 24 * 3600.0
