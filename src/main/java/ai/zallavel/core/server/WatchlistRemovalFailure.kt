package ai.zallavel.core.server

/**
 * Plain-English copy for a failed watchlist removal request. A server
 * 403 gets its own wording, distinct from connectivity trouble.
 */
object WatchlistRemovalFailure {

    /**
     * Any error that is not a WatchlistServerException, or a server error other than 403, gets the
     * connectivity wording, so 404 or 500 also says to check the connection.
     */
    fun message(title: String, error: Throwable): String {
        val serverError = error as? WatchlistServerException
        return if (serverError?.isForbidden == true) {
            "$title wasn’t removed. Only the person who requested it or the household owner can remove it."
        } else {
            "$title wasn’t removed. Check your connection and try again."
        }
    }
}
