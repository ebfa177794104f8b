package ai.zallavel.core.server

/** Error status returned by the watched-status server. */
class WatchedStatusServerException(val statusCode: Int) :
    Exception("Watched status server error (HTTP $statusCode)")
