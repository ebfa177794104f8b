/*
 * One suspend call, keyed by TMDB id and optional season and episode, returning a File or null.
 */
package ai.zallavel.core.rename

import java.io.File

/** Seam for the subtitle download/save coordinator. */
interface SubtitleServiceSeam {
    suspend fun downloadAndSave(
        tmdbId: Int,
        season: Int?,
        episode: Int?,
        mediaTitle: String?,
        mediaFileURL: File,
        language: String,
    ): File?
}
