/*
 * Sends a cancel request for a renamer job and gives back whatever the transport returns.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath

/** `POST v1/renamer/jobs/{id}/cancel`, error-swallowed. */
internal suspend fun requestJobCancel(client: OpenAIClient, jobId: String): Any =
    try {
        // Any Exception from the transport is caught, and Unit is returned in its place.
        client.transport.authorized(
            "POST",
            serverPath("v1/renamer/jobs", jobId, "cancel"),
            headers = client.headerOnlyRequestHeaders(),
            label = "renamer-openai"
        )
    } catch (_: Exception) {
        // Best-effort
        Unit
    }
