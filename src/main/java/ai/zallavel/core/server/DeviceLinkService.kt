/*
 * Sends the device-link requests (generate a claim code, list linked devices, unlink one) through
 * the shared ServerTransport and turns each reply into a result or a DeviceLinkException subtype.
 * Every request goes through call, which maps transport failures to NetworkError; each public
 * method then checks the status and reads fields with the Json helpers.
 */
package ai.zallavel.core.server

import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.net.serverPath
import ai.zallavel.core.net.ServerTransport

class DeviceLinkService(private val transport: ServerTransport) {
    /**
     * Generate a fresh claim code. Returns the code and its `expires_at` value.
     */
    suspend fun generateCode(): Pair<String, Double> {
        val resp = call("POST", "v1/device-link/generate")
        // The body check runs before the 429 check, so a 429 reply with no body raises
        // InvalidResponse, not RateLimited.
        val json = resp.body ?: throw DeviceLinkException.InvalidResponse()
        if (resp.status == HTTP_TOO_MANY) {
            throw DeviceLinkException.RateLimited(Json.string(json, "error") ?: "Too many active codes")
        }
        val code = Json.string(json, "code")
        val expiresAt = Json.double(json, "expires_at")
        // A success status is not enough: if code or expires_at is missing, a ServerError is
        // raised carrying the server's error text, if any.
        if (!resp.isSuccess || code == null || expiresAt == null) {
            throw DeviceLinkException.ServerError(resp.status, Json.string(json, "error"))
        }
        return Pair(code, expiresAt)
    }

    /**
     * List the devices linked to [userId]. Entries missing a required field are skipped.
     */
    suspend fun listLinkedDevices(userId: String): List<LinkedDevice> {
        val resp = call("GET", serverPath("v1/device-link/list", userId))
        if (!resp.isSuccess) throw DeviceLinkException.ServerError(resp.status, null)
        // A missing body or a missing devices array gives an empty list, not an error.
        val rows = resp.body?.let { Json.objects(it, "devices") } ?: emptyList()
        return rows.mapNotNull { obj ->
            val deviceUserId = Json.string(obj, "device_user_id") ?: return@mapNotNull null
            val canonicalUserId = Json.string(obj, "canonical_user_id") ?: return@mapNotNull null
            val linkedAt = Json.double(obj, "linked_at") ?: return@mapNotNull null
            LinkedDevice(
                deviceUserId = deviceUserId,
                canonicalUserId = canonicalUserId,
                linkedAt = linkedAt,
                linkedVia = Json.string(obj, "linked_via") ?: "code"
            )
        }
    }

    /**
     * Unlink one linked device.
     */
    suspend fun unlinkDevice(deviceUserId: String) {
        val resp = call("DELETE", serverPath("v1/device-link", deviceUserId))
        if (!resp.isSuccess) throw DeviceLinkException.ServerError(resp.status, null)
    }

    /**
     * Only OrgoNetworkException is converted here; HTTP error statuses return normally and are
     * checked by each caller.
     */
    private suspend fun call(method: String, path: String) = try {
        transport.authorized(method, path, label = "device-link")
    } catch (e: OrgoNetworkException) {
        throw DeviceLinkException.NetworkError(e)
    }

    private companion object {
        const val HTTP_TOO_MANY = 429
    }
}
