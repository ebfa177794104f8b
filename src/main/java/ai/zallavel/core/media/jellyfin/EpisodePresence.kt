package ai.zallavel.core.media.jellyfin

/**
 * The outcome of checking whether an episode of a series is in the library.
 */
public sealed class EpisodePresence {
    /**
     * Present and Absent are the only two outcomes that make a definite judgement.
     */
    public data object Present : EpisodePresence()

    public data object Absent : EpisodePresence()

    /** Presence cannot be judged; [unnumbered] counts the episodes without a season position. */
    public data class Unknown(val unnumbered: Int) : EpisodePresence()

    /** No series in the library matches. */
    public data object SeriesNotFound : EpisodePresence()
}
