/*
 * Fetches one Sonarr show's full episode list, delegating to the service seam with the stored
 * connection.
 */
package ai.zallavel.core.rename

internal class FetchEpisodesBlock(
    private val sonarr: SonarrServiceSeam,
    private val sonarrId: Int,
    private val sonarrConnection: RenameSonarrConnection
) {
    suspend operator fun invoke(): List<RenameSonarrFullEpisode> {
        return sonarr.fetchEpisodes(sonarrId, sonarrConnection)
    }
}
