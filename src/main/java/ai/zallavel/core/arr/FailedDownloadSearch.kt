package ai.zallavel.core.arr

/**
 * Decides whether a failed download can be answered with a single-episode search: Sonarr's
 * history records for one download id name the episodes that download carried.
 */
object FailedDownloadSearch {
    /**
     * True when [downloadId] is known and the history [records] (download id, episode id) that
     * carry it name exactly one distinct episode; a season pack or an unknown download is not one
     * episode.
     */
    fun coversOneEpisode(downloadId: String?, records: List<Pair<String?, Int?>>): Boolean {
        if (downloadId == null) return false
        val episodes = records.filter { it.first == downloadId }.map { it.second }.toSet()
        return episodes.size == 1 && episodes.first() != null
    }
}
