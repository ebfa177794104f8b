package ai.zallavel.core.media

/**
 * Thrown for a URL that is not valid; [url] holds the rejected text.
 */
class InvalidUrlException(val url: String) : Exception("Invalid URL")
