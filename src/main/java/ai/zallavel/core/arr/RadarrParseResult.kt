/*
 * Carries the movie IDs, title and year from a Radarr parse, exposing title and year through the
 * rename interface.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.rename.RenameRadarrParseResult

data class RadarrParseResult(
    val movieId: Int?,
    val tmdbId: Int?,
    override val movieTitle: String?,
    override val year: Int?
) : RenameRadarrParseResult
