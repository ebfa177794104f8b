package ai.zallavel.core.tmdb

/** Thrown when a TMDB response body cannot be decoded. */
class TMDBDecodeException(message: String) : Exception(message)
