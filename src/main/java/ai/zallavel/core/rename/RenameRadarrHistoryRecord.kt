/*
 * Read-only shape of a Radarr history record tying a movie id to an event type.
 */
package ai.zallavel.core.rename

interface RenameRadarrHistoryRecord {
    val movieId: Int; val eventType: String; val sourceTitle: String?
}
