package ai.zallavel.core.media

/** Which media server a profile connects to. **/
enum class MediaServerKind(val raw: String, val displayName: String) {
    /**
     * raw is the lowercase stored identifier; displayName is shown to users.
     */
    PLEX("plex", "Plex"),
    JELLYFIN("jellyfin", "Jellyfin");
}
