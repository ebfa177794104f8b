package ai.zallavel.core.media.plex

/**
 * Metadata DTO for items retrieved from Plex.
 */
data class PlexLibraryItem(val title: String, val year: Int?, val tmdbId: Int?, var ratingKey: String? = null)
