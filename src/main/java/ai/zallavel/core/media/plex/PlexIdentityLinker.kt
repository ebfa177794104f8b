/*
 * Sends a Plex account id and token through the authorized server transport to link the Plex
 * identity, and turns the JSON reply into a LinkResult. A failure status, an empty body or a
 * missing id all collapse to null, so callers cannot tell which case occurred.
 */
package ai.zallavel.core.media.plex

import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import org.json.JSONObject

/**
 * Plex identity link + swap.
 */
class PlexIdentityLinker(
    private val transport: ServerTransport,
) {

    data class LinkResult(
        val linkedUserId: String,
        val plexSwapped: Boolean,
    )

    /**
     * POST `/v1/identity/link-plex`. Returns null on a non-2xx status or when the
     * body lacks `linked_user_id`.
     */
    suspend fun linkPlex(
        accountId: Int,
        plexToken: String,
    ): LinkResult? {
        val payload = JSONObject()
            .put("plex_account_id", accountId)
            .put("plex_token", plexToken)
        val response: HttpResponse =
            transport.authorized(
                method = "POST",
                path = "v1/identity/link-plex",
                jsonBody = payload.toString(),
                label = "link-plex",
            )
        if (response.status !in 200..299) return null
        val json = response.body ?: return null
        /**
         * A missing or non-string id rejects the whole reply.
         */
        val linkedUserId = json.opt("linked_user_id") as? String ?: return null
        /**
         * A missing or non-boolean flag defaults to false rather than failing.
         */
        val plexSwapped = json.opt("plex_swapped") as? Boolean ?: false
        return LinkResult(linkedUserId = linkedUserId, plexSwapped = plexSwapped)
    }
}
