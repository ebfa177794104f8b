package ai.zallavel.core.media.plex

/**
 * Alert shown when a title is marked watched on this device but the server did not confirm it,
 * so other devices won't see the mark and it may come back.
 */
object WatchedMarkFailure {
    const val ALERT_TITLE = "Marked On This Device Only"

    /**
     * The title is wrapped in curly double quotes.
     */
    fun message(title: String): String =
        "\u201C$title\u201D is marked watched on this device, but the server did not confirm it, so " +
            "your other devices will not see it and it may come back. Check your connection and mark " +
            "it watched again."
}
