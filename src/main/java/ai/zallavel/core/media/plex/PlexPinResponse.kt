/*
 * Holds a PIN's id and code, plus an optional expiresIn value.
 */
package ai.zallavel.core.media.plex

data class PlexPinResponse(
    val id: Int,
    val code: String,
    val expiresIn: Int?,
)
