package ai.zallavel.core.rename

/**
 * Reference to one Sonarr history record.
 */
interface RenameSonarrHistoryRecord {
    val seriesId: Int
    val eventType: String
    val sourceTitle: String?
}
