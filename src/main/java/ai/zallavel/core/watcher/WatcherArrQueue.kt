package ai.zallavel.core.watcher

/**
 * The minimal Sonarr/Radarr queue surface the watcher needs for RAR release skipping: list the queue and delete a row.
 */
interface WatcherArrQueue {
    /**
     * Throwing here marks the service as failed, and it is retried.
     */
    suspend fun fetchQueue(): List<WatcherArrQueueRow>

    /**
     * Returns whether the row was removed. A false result is not retried.
     */
    suspend fun deleteQueueItem(row: WatcherArrQueueRow): Boolean
}
