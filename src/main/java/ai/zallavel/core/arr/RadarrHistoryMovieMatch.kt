/*
 * Holds a matched movie's tmdbId plus the title, year and downloadId the rename interface exposes.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.rename.RenameRadarrHistoryMovieMatch

data class RadarrHistoryMovieMatch(
    val tmdbId: Int,
    override val title: String,
    override val year: Int?,
    override val downloadId: String? = null,
) : RenameRadarrHistoryMovieMatch
