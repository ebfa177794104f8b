/*
 * Read-only shape of a Radarr history movie match; year and download id may be absent.
 */
package ai.zallavel.core.rename

interface RenameRadarrHistoryMovieMatch {
    val title: String; val year: Int?; val downloadId: String?
}
