package ai.zallavel.core.server

/**
 * The human-readable reason a watchlist action didn't apply. A [RequestLimitRefusal]
 * carries its own message; anything else is reported as a connection failure.
 */
object WatchlistActionFailure {
    /**
     * The refusal path appends the error's own message; every other error gets the same fixed
     * connection hint.
     */
    fun message(action: String, title: String, error: Throwable): String =
        if (error is RequestLimitRefusal) {
            "$title wasn\u2019t $action. ${error.message}"
        } else {
            "$title couldn\u2019t be $action. Check your connection and try again."
        }
}
