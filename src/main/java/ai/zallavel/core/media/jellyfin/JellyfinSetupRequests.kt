/*
 * Keeps the one setup guide request currently asked for in a StateFlow; ask replaces any earlier
 * request and dismiss clears it to null.
 */
package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.JellyfinConfig

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Holds the setup guide currently asked for, if any.
class JellyfinSetupRequests {

    data class Request(
        val config: JellyfinConfig,
        val standing: JellyfinUserLinkServerClient.Standing?,
        val signedInHere: Boolean,
        val id: String = UUID.randomUUID().toString(),
    )

    private val _request = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?>
        get() = _request.asStateFlow()

    fun ask(request: Request) {
        _request.value = request
    }

    fun dismiss() {
        _request.value = null
    }
}
