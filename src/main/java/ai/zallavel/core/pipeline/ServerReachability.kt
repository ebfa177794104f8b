package ai.zallavel.core.pipeline

/**
 * Whether the Mac's heartbeat is reaching the shared server, and the messages shown when that changes.
 */
object ServerReachability {
    /**
     * How long the heartbeat can stay silent before waiting requests are answered as if no media server
     * were connected.
     */
    const val macSilenceHours: Int = 6

    enum class Change { wentSilent, recovered }

    /** Transitions only: a beat that fails again after failing, or succeeds again after succeeding,
     *  has nothing new to say. */
    fun change(wasReachable: Boolean, isReachable: Boolean): Change? = when {
        // Only a reachable-to-unreachable step reports wentSilent, so each outage is announced
        // once.
        wasReachable && !isReachable -> Change.wentSilent
        !wasReachable && isReachable -> Change.recovered
        else -> null
    }

    fun wentSilentMessage(reason: String?): String {
        // An empty reason is treated like null, so the brackets never hold nothing.
        val cause = if (reason.isNullOrEmpty()) "no reason given" else reason
        return "Heartbeat is not reaching the server ($cause). If this continues for $macSilenceHours " +
            "hours, every household member's waiting request is answered with \"No media server is " +
            "connected\" while this Mac is running."
    }

    const val recoveredMessage: String =
        "Heartbeat is reaching the server again — the household can see this Mac."
}
