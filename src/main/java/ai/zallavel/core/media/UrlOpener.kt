package ai.zallavel.core.media

/** Opens an external URL. */
interface UrlOpener {
    /**
     * Returns whether the URL could be opened.
     */
    fun open(url: String): Boolean
}
