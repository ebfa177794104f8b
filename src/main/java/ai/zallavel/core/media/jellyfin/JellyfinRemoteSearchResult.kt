package ai.zallavel.core.media.jellyfin

import org.json.JSONObject

/**
 * One remote search result, kept as the server sent it.
 */
class JellyfinRemoteSearchResult(val raw: JSONObject) {

    /** The provider ids the server attached to this candidate. */
    val ids: MediaProviderIds get() = MediaProviderIds.fromJellyfin(raw.obj("ProviderIds"))

    /**
     * A missing name becomes an empty string; year stays null instead, so absence is still visible
     * there.
     */
    val name: String get() = raw.str("Name").orEmpty()

    val year: Int? get() = raw.int("ProductionYear")
}
