package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import java.nio.file.Files
import java.util.UUID

class RenameProcessingService(
    private val settings: SettingsStore,
    private val trasher: FileTrasher,
    private val radarrService: CoordinatorRadarrServiceSeam? = null,
    private val sonarrService: CoordinatorSonarrServiceSeam? = null
) {

    companion object {
        /**
         * Where an unplayable file is set aside when it cannot be trashed: a hidden name in the
         * file's own folder. A fresh id is minted per call so two files of the same name never
         * collide.
         */
        fun setAsideURL(fileURL: File): File {
            // The set-aside name stays in the same folder, so the move is a rename on one volume.
            val directory = fileURL.absoluteFile.parentFile
            return File(directory, ".orgo-rejected-${UUID.randomUUID().toString().uppercase()}-${fileURL.name}")
        }
    }

    // removeUnplayableFile.

    /**
     * Removes a file that will not play, so it stays out of the library.
     *
     * Trash is the first choice. Where trashing fails, the file is moved inside its own folder,
     * under a hidden name, where it stays recoverable.
     *
     * Returns null only when neither was possible, and after logging why, so the caller knows the
     * file is still in the library and still needs removing by hand.
     */
    private suspend fun removeUnplayableFile(fileURL: File): UnplayableRemoval? {
        val fileName = fileURL.name
        if (!fileURL.exists()) {
            // Already gone: nothing to remove, so report it as trashed.
            return UnplayableRemoval.Trashed
        }
        // A file with no parent falls back to itself as the folder whose access is checked and
        // later released.
        val libraryFolder = (fileURL.absoluteFile.parentFile ?: fileURL.absoluteFile)
        val accessState = CoordinatorFolderAccess.hasAccess(settings, libraryFolder, false)
        try {
            if (!accessState) {
                // Attempt it anyway; the warning explains a refusal if one follows.
                AppLogger.warning(
                    "No folder access granted covers '$fileName'. Removing it is likely to be refused; " +
                        "re-select the library folder in Settings if it is."
                )
            }
            return try {
                trasher.trashItem(fileURL)
                AppLogger.info("Trashed unplayable file: $fileName")
                UnplayableRemoval.Trashed
            } catch (exception: Exception) {
                // Trashing failed: set the file aside in its own folder instead.
                AppLogger.warning(
                    "Could not trash unplayable file '$fileName': ${desc(exception)}. Setting it aside in place instead."
                )
                val setAsideURL = setAsideURL(fileURL)
                try {
                    // Files.move without REPLACE_EXISTING throws if the target exists; the random
                    // id in setAsideURL keeps that from happening in practice.
                    Files.move(fileURL.toPath(), setAsideURL.toPath())
                    AppLogger.info("Set aside unplayable file, recoverable at: ${setAsideURL.path}")
                    UnplayableRemoval.SetAside(setAsideURL)
                } catch (setAsideException: Exception) {
                    AppLogger.error("Could not set aside unplayable file '$fileName' either: ${desc(setAsideException)}")
                    // Returning from inside the catch still runs the finally block, so folder
                    // access is released on this path too.
                    return null
                }
            }
        } finally {
            // Release the folder access when it was granted.
            if (accessState) {
                CoordinatorFolderAccess.stopAccessingIfNeeded(settings, libraryFolder)
            }
        }
    }

    /**
     * Picks where a replacement for the file must be requested: Radarr for a movie, Sonarr for an
     * episode, or the reason neither is possible.
     */
    private suspend fun replacementRoute(
        result: RenamerResult,
        mediaType: MediaType,
        watchlistItem: CoordinatorWatchlistItem?
    ): ReplacementRoute {
        val tmdbId = result.chosenMatch.id
        return when (mediaType) {
            MediaType.movie -> {
                val connection =
                    getRealRadarrConnection() ?: return ReplacementRoute.Unavailable("Radarr is not configured")
                // The force unwrap assumes radarrService is set whenever a Radarr connection
                // exists; a null service would throw here.
                val blocker = radarrService!!.movieReplacementBlocker(tmdbId, connection)
                // A non-null blocker from Radarr turns into an Unavailable route with its text,
                // which takes precedence over requesting the movie.
                blocker?.let { ReplacementRoute.Unavailable(it) }
                    ?: ReplacementRoute.Movie(tmdbId, connection)
            }
            else -> {
                val connection =
                    getRealSonarrConnection() ?: return ReplacementRoute.Unavailable("Sonarr is not configured")
                // A watchlist item's stored Sonarr id wins, and only without one is Sonarr itself
                // searched by TMDB id.
                val seriesId = watchlistItem?.sonarrId
                    ?: try {
                        sonarrService?.findSeriesId(tmdbId, connection)
                    } catch (exception: Exception) {
                        null
                    }
                if (seriesId == null) {
                    // Without a Sonarr series id there is nothing to ask for a replacement.
                    val reason =
                        if (watchlistItem != null) "'${watchlistItem.title}' has no resolved Sonarr series id"
                        else "no watchlist item or Sonarr series matches TMDB id $tmdbId"
                    ReplacementRoute.Unavailable(reason)
                } else {
                    // Prefer the original season and episode numbers over the normalised ones.
                    val season = result.parsedInfo.originalSeason ?: result.parsedInfo.season
                    val episode = result.parsedInfo.originalEpisode ?: result.parsedInfo.episode
                    if (season != null && episode != null) {
                        ReplacementRoute.Episode(seriesId, season, episode, connection)
                    } else {
                        ReplacementRoute.Unavailable("the filename yielded no season and episode number")
                    }
                }
            }
        }
    }

}
