/*
 * Builds a fixed demo watchlist of twelve items and a matching list of twelve pipeline events, and
 * adds `WatchlistService` extensions that switch demo mode on and off or add single demo entries.
 * Items and events share the index-based IDs from `demoItemIds` and `demoEventIds`, so event i
 * always points at item i. Timestamps are set relative to the moment each list is read, so each
 * read gives fresh values. `injectDemoData` swaps demo items into the service and settings.
 * `clearDemoData` restores whatever list the settings overlay hands back.
 */
package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.pipeline.EventSource
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.SearchingStateManager
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.rename.MediaType
import java.time.Instant
import java.util.UUID

/**
 * WatchlistService — Demo data (12 items, 12 events)
 */
val WatchlistService.Companion.demoWatchlistItems: List<WatchlistItem>
    get() {
        // `now` is captured once per read, so every item's `dateAdded` is measured from the same
        // instant. Reading the property again later yields a new list with shifted times.
        val now = Instant.now()
        // Converts an age in seconds into an absolute instant before `now`; for example,
        // `ago(3600)` is one hour before the read.
        fun ago(seconds: Long) = now.minusSeconds(seconds)
        // Indexes 0 through 11 are read from this list, so it must hold at least twelve IDs. The
        // same list feeds `demoPipelineEvents`, which keeps item and event IDs aligned.
        val ids = demoItemIds
        // The statuses cover organized, requested, watchlist, downloaded, processing, failed,
        // skipped and unmatchable, so each pipeline state has at least one example. Only the
        // failed and unmatchable items carry an `errorMessage`.
        return listOf(
            WatchlistItem(id = ids[0], tmdbId = 872585, title = "Oppenheimer", year = 2023, overview = "The story of J. Robert Oppenheimer's role in the development of the atomic bomb during World War II.", posterPath = "/8Gxv8gSFCU0XGDykEGv7zR1n2ua.jpg", genres = listOf("Drama", "History"), mediaType = MediaType.movie, status = WatchlistStatus.organized, dateAdded = ago(3600), isDownloadedInPlex = true, addedByDisplayName = "Alex", sourceLabel = "macos"),
            WatchlistItem(id = ids[1], tmdbId = 1396, title = "Breaking Bad", year = 2008, overview = "A high school chemistry teacher diagnosed with inoperable lung cancer turns to manufacturing and selling methamphetamine in order to secure his family's future.", posterPath = "/ztkUQFLlC19CCMYHW9o1zWhJRNq.jpg", genres = listOf("Drama", "Crime"), mediaType = MediaType.series, status = WatchlistStatus.organized, dateAdded = ago(7200), isDownloadedInPlex = true, episodeTag = "S05E16", episodeTitle = "Felina", addedByDisplayName = "Sam", sourceLabel = "macos"),
            WatchlistItem(id = ids[2], tmdbId = 100088, title = "The Last of Us", year = 2023, overview = "Twenty years after modern civilization has been destroyed, Joel, a hardened survivor, is hired to smuggle Ellie, a 14-year-old girl, out of an oppressive quarantine zone.", posterPath = "/uKvVjHNqB5VmOrdxqAt2F7J78ED.jpg", genres = listOf("Drama", "Action & Adventure", "Sci-Fi & Fantasy"), mediaType = MediaType.series, status = WatchlistStatus.organized, dateAdded = ago(10800), isDownloadedInPlex = true, addedByDisplayName = "Jordan", sourceLabel = "macos"),
            WatchlistItem(id = ids[3], tmdbId = 693134, title = "Dune: Part Two", year = 2024, overview = "Follow the mythic journey of Paul Atreides as he unites with Chani and the Fremen while on a path of revenge against the conspirators who destroyed his family.", posterPath = "/8b8R8l88Qje9dn9OE8PY05Nxl1X.jpg", genres = listOf("Science Fiction", "Adventure"), mediaType = MediaType.movie, status = WatchlistStatus.requested, dateAdded = ago(1800), addedByDisplayName = "Chris", sourceLabel = "macos"),
            WatchlistItem(id = ids[4], tmdbId = 157336, title = "Interstellar", year = 2014, overview = "The adventures of a group of explorers who make use of a newly discovered wormhole to surpass the limitations on human space travel and conquer the vast distances involved in an interstellar voyage.", posterPath = "/gEU2QniE6E77NI6lCU6MxlNBvIx.jpg", genres = listOf("Adventure", "Drama", "Science Fiction"), mediaType = MediaType.movie, status = WatchlistStatus.watchlist, dateAdded = ago(900), addedByDisplayName = "Alex", sourceLabel = "macos"),
            WatchlistItem(id = ids[5], tmdbId = 603692, title = "John Wick: Chapter 4", year = 2023, overview = "With the price on his head ever increasing, John Wick uncovers a path to defeating The High Table.", posterPath = "/vZloFAK7NmvMGKE7VkF5UHaz0I.jpg", genres = listOf("Action", "Thriller", "Crime"), mediaType = MediaType.movie, status = WatchlistStatus.downloaded, dateAdded = ago(5400), addedByDisplayName = "Sam", sourceLabel = "macos"),
            WatchlistItem(id = ids[6], tmdbId = 346698, title = "Barbie", year = 2023, overview = "Barbie and Ken are having the time of their lives in the colorful and seemingly perfect world of Barbie Land.", posterPath = "/iuFNMS8U5cb6xfzi51Dbkovj7vM.jpg", genres = listOf("Comedy", "Adventure", "Fantasy"), mediaType = MediaType.movie, status = WatchlistStatus.processing, dateAdded = ago(4200), addedByDisplayName = "Jordan", sourceLabel = "macos"),
            WatchlistItem(id = ids[7], tmdbId = 414906, title = "The Batman", year = 2022, overview = "In his second year of fighting crime, Batman uncovers corruption in Gotham City that connects to his own family while facing a serial killer known as the Riddler.", posterPath = "/74xTEgt7R36Fpooo50r9T25onhq.jpg", genres = listOf("Crime", "Mystery", "Thriller"), mediaType = MediaType.movie, status = WatchlistStatus.failed, dateAdded = ago(14400), errorMessage = "No matching release found in indexers", addedByDisplayName = "Chris", sourceLabel = "macos"),
            WatchlistItem(id = ids[8], tmdbId = 361743, title = "Top Gun: Maverick", year = 2022, overview = "After more than thirty years of service as one of the Navy's top aviators, Pete Mitchell is where he belongs, pushing the envelope as a courageous test pilot.", posterPath = "/n0YuM4f5lvGAP6MAW2kBIzugXnc.jpg", genres = listOf("Action", "Drama"), mediaType = MediaType.movie, status = WatchlistStatus.skipped, dateAdded = ago(86400), addedByDisplayName = "Alex", sourceLabel = "macos"),
            WatchlistItem(id = ids[9], tmdbId = 95396, title = "Severance", year = 2022, overview = "Mark leads a team of office workers whose memories have been surgically divided between their work and personal lives.", posterPath = "/pPHpeI2X1qEd1CS1SeyrdhZ4qnT.jpg", genres = listOf("Drama", "Mystery", "Sci-Fi & Fantasy"), mediaType = MediaType.series, status = WatchlistStatus.unmatchable, dateAdded = ago(172800), errorMessage = "TVDB ID mismatch — could not map to Sonarr", addedByDisplayName = "Sam", sourceLabel = "macos"),
            WatchlistItem(id = ids[10], tmdbId = 94997, title = "House of the Dragon", year = 2022, overview = "The Targaryen dynasty is at the absolute apex of its power, with more than 15 dragons under their yoke.", posterPath = "/7QMsOTMUswlwxJP0rTTZfmz2tX2.jpg", genres = listOf("Sci-Fi & Fantasy", "Drama", "Action & Adventure"), mediaType = MediaType.series, status = WatchlistStatus.organized, dateAdded = ago(21600), isDownloadedInPlex = true, episodeTag = "S02E08", episodeTitle = "The Queen Who Ever Was", addedByDisplayName = "Chris", sourceLabel = "macos"),
            WatchlistItem(id = ids[11], tmdbId = 66732, title = "Stranger Things", year = 2016, overview = "When a young boy vanishes, a small town uncovers a mystery involving secret experiments, terrifying supernatural forces, and one strange little girl.", posterPath = "/uOOtwVbSr4QDjAGIifLDwpb2Pdl.jpg", genres = listOf("Drama", "Mystery", "Sci-Fi & Fantasy"), mediaType = MediaType.series, status = WatchlistStatus.requested, dateAdded = ago(43200), addedByDisplayName = "Jordan", sourceLabel = "macos")
        )
    }

val WatchlistService.Companion.demoPipelineEvents: List<PipelineEvent>
    get() {
        // This is a separate `Instant.now()` from the one in `demoWatchlistItems`, so an event and
        // its item can differ by the time between the two reads.
        val now = Instant.now()
        val itemIds = demoItemIds
        val eventIds = demoEventIds
        // One `index` picks both the event ID and the watchlist item ID, which ties event i to
        // item i. The `tmdbId` passed in repeats that item's value. Every event is a
        // `statusChanged` from the macOS source with info severity unless `severity` is given.
        fun event(index: Int, tmdbId: Int, newStatus: WatchlistStatus, message: String, secondsAgo: Long, severity: Severity = Severity.info, episodeTag: String? = null, episodeTitle: String? = null): PipelineEvent {
            return PipelineEvent(id = eventIds[index], watchlistItemId = itemIds[index], tmdbId = tmdbId, type = EventType.statusChanged, newStatus = newStatus, message = message, timestamp = now.minusSeconds(secondsAgo), source = EventSource.macos, severity = severity, episodeTag = episodeTag, episodeTitle = episodeTitle)
        }
        // Each `secondsAgo` equals the matching item's `dateAdded` offset. For example, event 7
        // and item 7 are both 14400 seconds (four hours) old. Only the failed and unmatchable
        // events raise severity, to warning and error.
        return listOf(
            event(0, 872585, WatchlistStatus.organized, "Ready to watch in Plex", 3600),
            event(1, 1396, WatchlistStatus.organized, "Ready to watch in Plex", 7200, episodeTag = "S05E16", episodeTitle = "Felina"),
            event(2, 100088, WatchlistStatus.organized, "Ready to watch in Plex", 10800, episodeTag = "S02E07", episodeTitle = "Convergence"),
            event(3, 693134, WatchlistStatus.requested, "Sent to Radarr", 1800),
            event(4, 157336, WatchlistStatus.watchlist, "Requested by Alex (macOS)", 900),
            event(5, 603692, WatchlistStatus.downloaded, "Release arrived, waiting for processing", 5400),
            event(6, 346698, WatchlistStatus.processing, "AI rename engine processing", 4200),
            event(7, 414906, WatchlistStatus.failed, "No matching release found in indexers", 14400, severity = Severity.warning),
            event(8, 361743, WatchlistStatus.skipped, "Skipped by Alex", 86400),
            event(9, 95396, WatchlistStatus.unmatchable, "TVDB ID mismatch — could not map to Sonarr", 172800, severity = Severity.error),
            event(10, 94997, WatchlistStatus.organized, "Ready to watch in Plex", 21600, episodeTag = "S02E08", episodeTitle = "The Queen Who Ever Was"),
            event(11, 66732, WatchlistStatus.requested, "Sent to Sonarr", 43200, episodeTag = "S05E01", episodeTitle = "Chapter One: The Crawl")
        )
    }

/**
 * Replaces the live item list with the demo set, registers it with the settings layer, resyncs
 * searching state and seeds the demo events.
 */
fun WatchlistService.injectDemoData() {
    // The property is read once into a local, so `items` and `showDemoWatchlist` receive the same
    // list with identical timestamps. A second read would rebuild it with a new `now`.
    val demoItems = WatchlistService.demoWatchlistItems
    items = demoItems
    watchlistSettings.showDemoWatchlist(demoItems)
    // Runs after `items` is assigned, so reconciliation works against the demo items rather than
    // the previous list.
    searchingStateManager.reconcile(items)
    pipelineEngine.injectDemoEvents(WatchlistService.demoPipelineEvents)
}

/**
 * `endDemoWatchlistOverlay` may return null. In that case `items` keeps its current contents, but
 * it is still synced to settings and the demo events are still cleared.
 */
fun WatchlistService.clearDemoData() {
    watchlistSettings.endDemoWatchlistOverlay()?.let { items = it }
    syncItemsToSettings()
    pipelineEngine.clearDemoEvents()
}

/**
 * The overlay is started with only this item's ID before the item is appended. The append does not
 * check for an existing ID, so adding the same item twice leaves two entries.
 */
fun WatchlistService.addDemoItem(item: WatchlistItem) {
    watchlistSettings.beginDemoWatchlistOverlay(listOf(item.id))
    // `items + item` builds a new list rather than changing the old one, then the result is
    // written through to settings.
    items = items + item
    syncItemsToSettings()
}

fun WatchlistService.addDemoPipelineEvent(event: PipelineEvent) {
    pipelineEngine.addDemoEvent(event)
}
