/*
 * Holds one pipeline event and maps it to and from its wire record. toRecord writes ids in
 * uppercase, enums as raw values and the timestamp as epoch seconds, and fills in the user from a
 * caller default. fromRecord reverses this and drops the whole record when a required field fails
 * to parse. shouldNotify is always sent empty, so a round trip brings it back as true.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.server.PipelineEventRecord
import java.time.Instant
import java.util.UUID

/** A single pipeline event. Equality and hashing use only [id]. */
data class PipelineEvent(
    val id: UUID = UUID.randomUUID(),
    val watchlistItemId: UUID? = null,
    val tmdbId: Int? = null,
    val type: EventType,
    val oldStatus: WatchlistStatus? = null,
    val newStatus: WatchlistStatus? = null,
    val message: String? = null,
    val timestamp: Instant = Instant.now(),
    val source: EventSource,
    val severity: Severity,
    val episodeTag: String? = null,
    val episodeTitle: String? = null,
    val tmdbEpisodeTag: String? = null,
    val plexRatingKey: String? = null,
    val viewCount: Int? = null,
    /** The user this event belongs to; [toRecord] falls back to its default when null. */
    val addedByUserId: String? = null,
    /** Whether this event should notify. Defaults to true. */
    var shouldNotify: Boolean = true,
) {
    /**
     * An event with the same id but a different message or a flipped shouldNotify still compares
     * equal, so sets and maps keep only one event per id.
     */
    override fun equals(other: Any?): Boolean = other is PipelineEvent && other.id == id

    /**
     * The hash comes from id alone, so changing the mutable shouldNotify never moves an event
     * already stored in a hash set.
     */
    override fun hashCode(): Int = id.hashCode()

    /** Converts this event to its wire record. */
    fun toRecord(defaultAddedByUserId: String? = null): PipelineEventRecord = PipelineEventRecord(
        // Ids go over the wire uppercase.
        id = id.toString().uppercase(),
        type = type.rawValue,
        timestamp = timestamp.epochSeconds,
        source = source.rawValue,
        severity = severity.rawValue,
        addedByUserId = addedByUserId ?: defaultAddedByUserId,
        watchlistItemId = watchlistItemId?.toString()?.uppercase(),
        tmdbId = tmdbId,
        oldStatus = oldStatus?.rawValue,
        newStatus = newStatus?.rawValue,
        message = message,
        episodeTag = episodeTag,
        episodeTitle = episodeTitle,
        tmdbEpisodeTag = tmdbEpisodeTag,
        plexRatingKey = plexRatingKey,
        viewCount = viewCount,
        // Left unset; a missing value is read back as true.
        shouldNotify = null,
    )

    companion object {
        /** Returns null if any required field fails to decode. */
        fun fromRecord(record: PipelineEventRecord): PipelineEvent? {
            // The id, type, source and severity are required: the first one that fails to decode
            // makes the function return null.
            val id = parseUUID(record.id) ?: return null
            val type = EventType.fromRaw(record.type) ?: return null
            val source = EventSource.fromRaw(record.source) ?: return null
            val severity = Severity.fromRaw(record.severity) ?: return null
            // A malformed watchlistItemId becomes null here rather than rejecting the event. The
            // uppercase form written by toRecord still parses, because UUID.fromString accepts hex
            // digits in either case.
            val watchlistItemId = record.watchlistItemId?.let { parseUUID(it) }
            return PipelineEvent(
                id = id,
                watchlistItemId = watchlistItemId,
                tmdbId = record.tmdbId,
                type = type,
                oldStatus = record.oldStatus?.let { WatchlistStatus.decode(it) },
                newStatus = record.newStatus?.let { WatchlistStatus.decode(it) },
                message = record.message,
                timestamp = instantOfEpochSeconds(record.timestamp),
                source = source,
                severity = severity,
                episodeTag = record.episodeTag,
                episodeTitle = record.episodeTitle,
                tmdbEpisodeTag = record.tmdbEpisodeTag,
                plexRatingKey = record.plexRatingKey,
                viewCount = record.viewCount,
                addedByUserId = record.addedByUserId,
                shouldNotify = record.shouldNotify ?: true,
            )
        }

        // runCatching turns the exception that fromString throws for a malformed string into null.
        private fun parseUUID(raw: String): UUID? = runCatching { UUID.fromString(raw) }.getOrNull()
    }
}
