/*
 * Turns pipeline events into an activity feed and splits that feed into date sections.
 * filteredAndGrouped keeps events that pass the status filter, are not answered problems, resolve
 * to a watchlist item through findItem, and pass the visibility and content checks; it then
 * deduplicates them and sorts newest first. groupedByDate splits such a list into DateSection
 * entries in DateGroup order, and matchesHistoryQuery is a separate case-insensitive text match.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Activity feed filtering and date grouping.
 */
object ActivityEventFilterHelper {

    fun filteredAndGrouped(
        events: List<PipelineEvent>,
        items: List<WatchlistItem>,
        statusFilter: ActivityFilter = ActivityFilter.all,
        visibility: WatchlistVisibility
    ): List<PipelineEvent> {
        val allItems = items
        val visible = visibleWatchlistItems(items, visibility)
        val filtered =
            events.filter { event ->
                if (!statusFilter.matches(event)) return@filter false
                val isOwnEvent =
                    event.addedByUserId?.let { visibility.allows(it) } == true
                // isAnswered receives the full unfiltered event list, so an answer counts even
                // when the status filter would drop it.
                if (ActivityProblemResolution.isAnswered(event, events)) {
                    return@filter false
                }
                // Own events may reference items hidden by the visibility filter
                val item =
                    findItem(event, visible)
                        ?: if (isOwnEvent) findItem(event, allItems) else null
                if (item == null) return@filter false
                // When the event has no user id, visibility is judged by whoever added the item.
                if (!visibility.allows(event.addedByUserId ?: item.addedByUserId)) {
                    return@filter false
                }
                // Drops events older than the item's addition and unavailable events for items
                // already in Plex; series and anime events also need an episode tag.
                event.timestamp >= item.dateAdded &&
                    !(
                        event.newStatus == WatchlistStatus.unavailable &&
                            item.isDownloadedInPlex
                    ) &&
                    (
                        (
                            item.mediaType != MediaType.series &&
                                item.mediaType != MediaType.anime
                        ) ||
                            !event.episodeTag.isNullOrEmpty()
                    )
            }
        return filtered.deduplicatedForActivityFeed().sortedByDescending { it.timestamp }
    }

    /**
     * The watchlist id is tried first; if it is null or matches nothing, the lookup falls back to
     * tmdbId, and the first match wins.
     */
    fun findItem(
        event: PipelineEvent,
        items: List<WatchlistItem>
    ): WatchlistItem? =
        event.watchlistItemId?.let { itemId -> items.firstOrNull { it.id == itemId } }
            ?: event.tmdbId?.let { tmdbId -> items.firstOrNull { it.tmdbId == tmdbId } }

    fun groupedByDate(events: List<PipelineEvent>): List<DateSection> {
        val buckets = events.groupBy { DateGroup.group(it.timestamp) }
        // Walking the enum entries orders sections from today to older whatever the input order,
        // omits empty groups and keeps event order inside each group.
        return DateGroup.entries.mapNotNull { group ->
            val groupEvents = buckets[group].orEmpty()
            if (groupEvents.isEmpty()) null else DateSection(group, groupEvents)
        }
    }

    fun matchesHistoryQuery(
        query: String,
        event: PipelineEvent,
        itemTitle: String?
    ): Boolean {
        val trimmed = query.trim()
        // A blank query matches every event; null fields never match.
        if (trimmed.isEmpty()) return true
        return listOf(itemTitle, event.episodeTag, event.episodeTitle).any { field ->
            field?.contains(trimmed, ignoreCase = true) == true
        }
    }

    enum class DateGroup(val rawValue: String) {
        today("Today"),
        yesterday("Yesterday"),
        thisWeek("This Week"),
        thisMonth("This Month"),
        older("Older"),
        ;

        companion object {
            /**
             * An event two days ago is at or after midnight seven days back, so it is thisWeek;
             * one twenty days ago is thisMonth; a future day also lands in thisWeek.
             */
            fun group(date: Instant): DateGroup {
                val zone = ZoneId.systemDefault()
                val day = date.atZone(zone).toLocalDate()
                val today = LocalDate.now(zone)
                if (day == today) return DateGroup.today
                if (day == today.minusDays(1)) return yesterday
                val weekAgo = today.minusDays(7).atStartOfDay(zone).toInstant()
                if (!date.isBefore(weekAgo)) return thisWeek
                val monthAgo = today.minusMonths(1).atStartOfDay(zone).toInstant()
                if (!date.isBefore(monthAgo)) return thisMonth
                return older
            }
        }
    }

    data class DateSection(
        val group: DateGroup,
        val events: List<PipelineEvent>
    )
}
