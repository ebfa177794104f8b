package ai.zallavel.core.arr

/**
 * The queue row contract the stuck-import rules evaluate. Sonarr and Radarr serve structurally
 * identical queue entries, so both transports implement this over their own entity types.
 */
interface ArrQueueItem {
    /**
     * Compared against 0 and 1 by the stuck-import rules, so ids from Sonarr and Radarr must keep
     * the same meaning here.
     */
    val id: Int
    val title: String?
    val status: String?
    val trackedDownloadState: String?
    val downloadClientHasPostImportCategory: Boolean?
    val sizeleft: Double?
    val size: Double?
    val statusMessages: List<ArrStatusMessage>?
    val errorMessage: String?
    val downloadId: String?

    /** The client's local save path for this download, when the client reports it. */
    val outputPath: String? get() = null
}
