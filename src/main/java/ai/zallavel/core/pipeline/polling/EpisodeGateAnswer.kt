package ai.zallavel.core.pipeline.polling

/** What the episode gate recommends for one episode's presence answer. */
enum class EpisodeGateAnswer {
    /**
     * Jellyfin already has this episode, so it isn't imported.
     */
    inLibrary,
    /** Jellyfin doesn't have it (or doesn't have the show), or the hold ceiling has passed. */
    notInLibrary,
    /** Unknown and still inside the ceiling - keep holding. */
    hold,
}
