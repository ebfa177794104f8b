package ai.zallavel.core.watcher

/**
 * Supplies the Sonarr/Radarr queue clients the RAR release skip looks through. Each getter returns null when that
 * service isn't available.
 */
interface WatcherArrQueueSkipper {
    /** Returns the Sonarr queue, or null if it isn't available. */
    val sonarr: WatcherArrQueue?

    /** Returns the Radarr queue, or null if it isn't available. */
    val radarr: WatcherArrQueue?
}
