package ai.zallavel.core.rename

/**
 * Movies share a TMDB id space with each other; every other media type shares the TV one.
 */
fun MediaType.sharesTMDBNumbering(other: MediaType): Boolean =
    (this == MediaType.movie) == (other == MediaType.movie)

/**
 * Key of a TMDB entry, e.g. "movie-123" or "tv-456".
 */
fun MediaType.tmdbKey(tmdbId: Int): String =
    (if (this == MediaType.movie) "movie" else "tv") + "-" + tmdbId
