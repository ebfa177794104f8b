package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.identity.KeyValueStore

// Remembers which user was signed in to each Jellyfin server on this device.
class JellyfinSignInMarker(private val defaults: KeyValueStore) {

    fun record(serverId: String, userId: String) {
        // commit() writes synchronously, so the mark is stored before this returns.
        defaults.edit().putString(key(serverId), userId).commit()
    }

    /**
     * True only for the same user; a different user signed in on this server gives false.
     */
    fun isRecorded(serverId: String, userId: String): Boolean =
        defaults.getString(key(serverId), null) == userId

    companion object {
        fun key(serverId: String): String = "jellyfinSignedInHere.$serverId"
    }
}
