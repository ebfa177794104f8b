package ai.zallavel.core.media

import ai.zallavel.core.arr.IntegrationError

/** The Radarr/Sonarr surface list sync needs.
 *  [addSeries] returns an id for the added series. **/
interface ListSyncArr {
    /**
     * Checked before calling the matching fetch and add methods for that service.
     */
    fun radarrReady(): Boolean
    fun sonarrReady(): Boolean
    suspend fun fetchAllMovieTmdbIds(): Set<Int>
    suspend fun fetchAllSeriesTvdbIds(): Set<Int>
    suspend fun addMovie(tmdbId: Int)
    /**
     * Null means anime status could not be determined, distinct from false.
     */
    suspend fun detectAnime(tmdbId: Int): Boolean?

    /** @throws IntegrationError.MissingConfiguration */
    @Throws(IntegrationError.MissingConfiguration::class)
    suspend fun addSeries(tmdbId: Int, tvdbId: Int, isAnime: Boolean, expectedTitle: String?): Int
}
