package ai.zallavel.core.watcher

/** A row in Sonarr/Radarr's queue; only the title matters to the watcher. */
interface WatcherArrQueueRow {
    /**
     * A null title never matches any release.
     */
    val title: String?
}
