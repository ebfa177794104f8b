package ai.zallavel.core.server

/** A failed watch-progress request. */
class WatchProgressServerException(val statusCode: Int) : Exception("Watch progress server error (HTTP $statusCode)")
