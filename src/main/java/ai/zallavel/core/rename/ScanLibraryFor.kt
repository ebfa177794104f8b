/*
 * Asks Plex to rescan the library holding a file; the path must be non-null.
 */
package ai.zallavel.core.rename

internal suspend fun scanLibraryFor(plex: PlexServiceSeam, filePath: String?) {
    plex.scanLibraryContaining(filePath!!)
}
