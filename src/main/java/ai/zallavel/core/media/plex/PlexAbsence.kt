package ai.zallavel.core.media.plex

/**
 * Remembers TMDb ids recently found absent from Plex: an absence recorded less than
 * [TTL_SECONDS] ago still counts.
 */
object PlexAbsence {
    const val TTL_SECONDS: Int = 600

    fun isRemembered(
        tmdbId: Int,
        absent: Map<Int, Long>,
        nowMillis: Long,
    ): Boolean = absent[tmdbId]?.let { nowMillis - it < TTL_SECONDS * 1_000L } ?: false
}
