package ai.zallavel.core.notifications

/**
 * Platform delivery seam.
 */
interface Notifier {
    /** Current OS authorization. */
    fun authorization(): NotificationAuthorization

    /** Ask the OS for permission. Default: reports whether already authorized. */
    fun requestAuthorization(): Boolean = authorization() == NotificationAuthorization.AUTHORIZED

    /**
     * Deliver one notification. Returns false if the platform refused.
     *
     * [category] is the notification category identifier, e.g.
     * "PROCESSING_COMPLETE" or "WATCHLIST_UPDATE"; empty for none.
     */
    fun post(
        id: String,
        title: String,
        body: String,
        sound: Boolean,
        category: String = "",
    ): Boolean
}
