package ai.zallavel.core.arr

/** A series' status as reported by Sonarr. */
data class SonarrSeriesStatus(
    val sonarrId: Int,
    val tvdbId: Int,
    val title: String,
    val episodeFileCount: Int,
    val episodeCount: Int,
    val totalEpisodeCount: Int,
    val monitored: Boolean,
    /** The show's status in Sonarr, verbatim. */
    val status: String,
    /** Bytes the series occupies on disk, or null when Sonarr didn't report
     *  a size. */
    val sizeOnDisk: Long?,
) {
    /**
     * True once any episode file exists, even if the series is far from complete.
     */
    val hasDownloadedEpisodes: Boolean get() = episodeFileCount > 0

    /** Fraction of episodes that have files; 0.0 when there are no episodes. */
    val downloadProgress: Double
        get() = when {
            // Guards the division; a zero or negative count yields 0.0 rather than NaN or
            // infinity.
            episodeCount <= 0 -> 0.0
            else -> episodeFileCount.toDouble() / episodeCount.toDouble()
        }
}
