package ai.zallavel.core.media.jellyfin

import org.json.JSONObject

/**
 * The result of one request-processor pass for a Jellyfin Quick Connect request.
 *
 * Exactly one of [jellyfinUserId] (on success) / [message] (on failure) matters;
 * both are nullable, and an absent value is simply left out of the JSON.
 *
 * Pure domain: builds/parses its own wire JSON with `org.json`.
 */
data class JellyfinQuickConnectOutcome(
    val userId: String,
    val code: String,
    val ok: Boolean,
    val jellyfinUserId: String?,
    val message: String?,
    /** The Jellyfin profile name, if any. */
    val jellyfinUserName: String? = null,
    /** True only when this pass created a new Jellyfin account. */
    val createdUser: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("userId", userId)
        put("code", code)
        put("ok", ok)
        // Null optionals are omitted, not written as JSON null, so fromJson sees them as absent
        // and restores null.
        jellyfinUserId?.let { put("jellyfinUserId", it) }
        message?.let { put("message", it) }
        jellyfinUserName?.let { put("jellyfinUserName", it) }
        // createdUser is always written, even when false, though fromJson also accepts it missing.
        put("createdUser", createdUser)
    }

    companion object {
        /**
         * Success outcome: message stays null and the caller supplies whether this pass created
         * the account.
         */
        fun approved(
            request: JellyfinQuickConnectRequest,
            jellyfinUserId: String,
            name: String?,
            created: Boolean,
        ) = JellyfinQuickConnectOutcome(
            userId = request.userId,
            code = request.code,
            ok = true,
            jellyfinUserId = jellyfinUserId,
            message = null,
            jellyfinUserName = name,
            createdUser = created,
        )

        /**
         * Failure outcome: jellyfinUserId and jellyfinUserName stay null and createdUser stays
         * false, so toJson emits neither id field.
         */
        fun failed(request: JellyfinQuickConnectRequest, message: String) =
            JellyfinQuickConnectOutcome(
                userId = request.userId,
                code = request.code,
                ok = false,
                jellyfinUserId = null,
                message = message,
            )

        /** Inverse of [toJson]; null if a required field is missing (defensive parse). */
        fun fromJson(json: JSONObject): JellyfinQuickConnectOutcome? {
            // A missing userId, code or ok rejects the whole record rather than guessing; str and
            // bool are expected to yield null for absent keys.
            val userId = json.str("userId") ?: return null
            val code = json.str("code") ?: return null
            val ok = json.bool("ok") ?: return null
            return JellyfinQuickConnectOutcome(
                userId = userId,
                code = code,
                ok = ok,
                jellyfinUserId = json.str("jellyfinUserId"),
                message = json.str("message"),
                jellyfinUserName = json.str("jellyfinUserName"),
                // Absent → false.
                createdUser = json.bool("createdUser") ?: false,
            )
        }
    }
}
