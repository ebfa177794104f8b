package ai.zallavel.core.media.jellyfin

/** An episode's position within its series. Ordered by season, then episode. */
public data class EpisodeNumber(
    public val season: Int,
    public val episode: Int,
) : Comparable<EpisodeNumber> {
    /**
     * Season decides first, so season 1 episode 10 sorts before season 2 episode 1.
     */
    override fun compareTo(other: EpisodeNumber): Int =
        compareValuesBy(this, other, EpisodeNumber::season, EpisodeNumber::episode)
}
