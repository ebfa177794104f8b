package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.TMDBText

fun shownCountLine(shown: Int, total: Int, singular: String, plural: String): String {
    // Noun follows the total, not the shown count: shown 1 of total 3 reads "1 of 3" with the
    // plural.
    val noun = if (total == 1) singular else plural
    return if (shown == total) {
        "$total $noun"
    } else {
        "$shown of $total $noun"
    }
}

fun watchlistFilterCounts(
    titles: List<WatchlistItem>,
    itemKey: (Int) -> String,
): WatchlistFilterCounts {
    // `all` is the plain list size; the other counts can overlap or miss rows, so they need not
    // sum to it.
    val status = mutableMapOf(WatchlistFilterStatus.all to titles.size)
    for (row in WatchlistFilterStatus.countedCases) {
        status[row] = titles.count { row.matches(item = it, itemKey = itemKey) }
    }
    return WatchlistFilterCounts(
        status = status,
        type = CategoryMediaFilter.entries.associateWith { row ->
            titles.count { row.matches(it) }
        },
    )
}

/**
 * The watchlist's media type pill uses the same three choices as the categories grid; a series
 * filter takes anime too, which Sonarr also serves.
 */
fun CategoryMediaFilter.matches(item: WatchlistItem): Boolean = when (this) {
    CategoryMediaFilter.all -> true
    CategoryMediaFilter.movies -> item.mediaType == MediaType.movie
    CategoryMediaFilter.tvShows -> item.mediaType == MediaType.series || item.mediaType == MediaType.anime
}

fun visibleWatchlistItems(
    items: List<WatchlistItem>,
    visibility: WatchlistVisibility,
): List<WatchlistItem> = when (visibility) {
    WatchlistVisibility.WholeHousehold -> items
    is WatchlistVisibility.OwnRequestsOnly -> items.filter(visibility::allows)
}

/**
 * Visibility first; the member filter applies only when the visibility allows
 * filtering by member; copies of the same title optionally collapse to one
 * card; then the status + media type + search filters compose (a title must
 * satisfy all of them); then sort.
 *
 * [deduplicate] defaults on.
 */
fun filterAndSortWatchlistItems(
    items: List<WatchlistItem>,
    status: WatchlistFilterStatus,
    mediaType: CategoryMediaFilter,
    memberFilter: String?,
    visibility: WatchlistVisibility,
    searchText: String,
    sort: WatchlistSortOrder,
    itemKey: (Int) -> String,
    deduplicate: Boolean = true,
    // Optional per-item library check passed to the status filter.
    isInPlexLibrary: ((WatchlistItem) -> Boolean)? = null,
): List<WatchlistItem> {
    // Member filtering is skipped when visibility does not allow it, so a stale member id cannot
    // empty the list.
    val mine = items.filter { item ->
        visibility.allows(item) &&
            (
                !visibility.canFilterByMember ||
                    memberFilter == null ||
                    item.addedByUserId == memberFilter
                )
    }
    val sanitizedSearch = TMDBText.sanitizedSearchQuery(searchText)
    // Deduplication runs before status filtering, so a title is judged by its winning copy only.
    val result = (if (deduplicate) deduplicateWatchlistCopies(mine) else mine)
        .filter { item ->
            status.matches(item, isInPlexLibrary?.invoke(item), itemKey) &&
                mediaType.matches(item) &&
                sanitizedSearch?.let { item.title.contains(it, true) } != false
        }
    return when (sort) {
        WatchlistSortOrder.dateAdded -> result.sortedByDescending { it.dateAdded }
        // Case-insensitive comparison, so "alien" and "Aliens" sort together regardless of
        // capitals.
        WatchlistSortOrder.title -> result.sortedWith { a, b ->
            a.title.compareTo(b.title, ignoreCase = true)
        }
    }
}

/**
 * Collapses copies to ONE representative row per (tmdbId, mediaType) key —
 * the copy with the most advanced status (by pipeline ordinal) wins,
 * first-seen key order preserved.
 *
 * Rank ties break to the copy that is downloaded in Plex.
 */
fun deduplicateWatchlistCopies(items: List<WatchlistItem>): List<WatchlistItem> {
    // Keys are computed once so both passes below agree and the first-seen order can be replayed.
    val keyed = items.map { it to watchlistItemKey(it) }
    val best = linkedMapOf<String, WatchlistItem>()
    keyed.forEach { (item, key) ->
        val current = best[key]
        when {
            // First copy of a key is kept until a copy with a higher pipeline ordinal replaces it;
            // equal rank keeps the earlier copy unless only the later one is downloaded in Plex.
            current == null -> best[key] = item
            item.status.pipelineOrdinal > current.status.pipelineOrdinal ->
                best[key] = item
            item.status.pipelineOrdinal == current.status.pipelineOrdinal &&
                item.isDownloadedInPlex && !current.isDownloadedInPlex ->
                best[key] = item
        }
    }
    val seen = mutableSetOf<String>()
    // Walking the original order and emitting each key once keeps first-seen position even when a
    // later copy won.
    return keyed.mapNotNull { (_, key) ->
        if (seen.add(key)) best[key] else null
    }
}

/** Distinct adders per (tmdbId, mediaType) key; rows with a null adder
 * bucket together as one "unknown" group. */
fun watchlistItemMemberCounts(items: List<WatchlistItem>): Map<String, Int> {
    val memberSets = mutableMapOf<String, MutableSet<String>>()
    items.forEach { item ->
        memberSets
            .getOrPut("${item.tmdbId}-${item.mediaType.rawValue}") { mutableSetOf() }
            .add(item.addedByUserId ?: "unknown")
    }
    return memberSets.mapValues { it.value.size }
}

fun watchlistItemKey(item: WatchlistItem): String = "${item.tmdbId}-${item.mediaType.rawValue}"
