package ai.zallavel.core.net

/**
 * Plain-language descriptions for common network failures; [networkDescription] maps an actual
 * [Throwable] to one of these.
 */
object NetworkErrorText {
    /**
     * networkDescription returns these strings in place of the throwable's own message, so editing
     * them changes the text shown for those failures.
     */
    const val TIMED_OUT = "The request timed out."
    const val CANNOT_CONNECT = "Could not connect to the server."
    const val CONNECTION_LOST = "The network connection was lost."
    const val CANNOT_FIND_HOST = "A server with the specified hostname could not be found."
    const val SECURE_CONNECTION_FAILED =
        "An SSL error has occurred and a secure connection to the server cannot be made."
}
