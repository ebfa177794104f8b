package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import java.util.concurrent.CancellationException

/**
 * Check if a watchlist item already exists in any Plex library of the matching type.
 * Uses two matching strategies:
 * 1. Title search
 * 2. TMDB ID scan (catches items Plex matched under a different title)
 */
internal suspend fun WatchlistService.checkPlexAvailability(item: WatchlistItem): Boolean {
    // Reads the current cached library list; libraries not yet loaded into it count as absent, so
    // the result is false rather than a fetch.
    val libraries = plexService.libraries.value

    val isMovie = item.mediaType == MediaType.movie
    val libraryType = if (isMovie) "movie" else "show"

    // Any media type other than movie is checked against "show" libraries.
    val matchingLibraries = libraries.filter { it.type == libraryType }
    if (matchingLibraries.isEmpty()) return false

    // Libraries are tried in order and the first hit returns, so later libraries are never queried
    // once a match is found.
    for (library in matchingLibraries) {
        // Strategy 1: Search by title
        try {
            val result = plexService.checkForDuplicate(
                title = item.title,
                year = item.year,
                library = library
            )
            if (result.existsInPlex) {
                return true
            }
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            AppLogger.debug("Plex title search failed for ${item.title} in ${library.title}: ${WatchlistServiceHelpers.describe(e)}")
        }

        // Strategy 2: Scan library by TMDB ID (catches cases where Plex matched
        // a different title — e.g. watchlist says "Shōgun" but Plex has "Shogun")
        if (item.tmdbId > 0) {
            try {
                // Fetches every item in the library, so this runs only after the cheaper title
                // search has missed.
                val libraryItems = plexService.fetchAllLibraryItems(library)
                val tmdbMatch = libraryItems.any { it.tmdbId == item.tmdbId }
                if (tmdbMatch) {
                    AppLogger.info("✅ Plex TMDB match: ${item.title} (tmdb:${item.tmdbId}) found in ${library.title}")
                    return true
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                AppLogger.debug("Plex TMDB scan failed for ${item.title} in ${library.title}: ${WatchlistServiceHelpers.describe(e)}")
            }
        }
    }
    return false
}
