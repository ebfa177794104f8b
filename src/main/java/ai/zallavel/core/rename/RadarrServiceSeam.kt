/*
 * Declares the Radarr calls the rename code needs: parse a filename, fetch history (optionally
 * from an instant onward) and find a given movie's file in that history.
 */
package ai.zallavel.core.rename

import java.time.Instant

interface RadarrServiceSeam {
    suspend fun parseTitle(filename: String, connection: RenameRadarrConnection): RenameRadarrParseResult?

    suspend fun fetchHistory(
        connection: RenameRadarrConnection,
        since: Instant? = null
    ): List<RenameRadarrHistoryRecord>

    suspend fun findMovieInHistory(
        filename: String,
        movieId: Int,
        connection: RenameRadarrConnection
    ): RenameRadarrHistoryMovieMatch?
}
