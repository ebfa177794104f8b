package ai.zallavel.core.notifications

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.EventSource
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.rename.OpenAIClient
import ai.zallavel.core.server.PipelineEventServerClient
import ai.zallavel.core.server.RenameHistoryEntry
import ai.zallavel.core.server.RenameHistoryServerClient
import ai.zallavel.core.server.WatchlistServerClient
import ai.zallavel.core.tmdb.TMDBDetailCache
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * Server-backed Daily Highlight generation flow:
 * 1. fetch rename-history entries since the device's local midnight
 *    ([RenameHistoryServerClient.fetchSince]);
 * 2. drop entries that were already highlighted;
 * 3. filter out entries belonging to deleted watchlist items (tmdbId:mediaType);
 * 4. group by genre, pick the best genre group;
 * 5. AI summary ([OpenAIClient.generateDailyHighlight]), with the template
 *    fallback ([DailyHighlightContentGenerator.fallbackSummary]) on AI failure.
 *
 * On delivery ([HighlightContent.Ready]) it saves the summary as a
 * `pipeline_events` row and then records the shown entries.
 */
class ServerDailyHighlightSource(
    private val isOwner: () -> Boolean,
    private val plexConnected: () -> Boolean,
    private val mediaServerName: () -> String,
    /** The household owner's user id. */
    private val userId: () -> String,
    /** This install's client id (the `client_id` column). */
    private val clientId: () -> String,
    /** User ids whose household settings are read. */
    private val householdUserIds: () -> List<String>,
    /** Deleted watchlist items' tmdbId:mediaType keys (filtered out). */
    private val dismissedSyncItemKeys: () -> Set<String>,
    /** tmdbId → genres snapshot, for genre-grouping the recent entries. */
    private val watchlistGenres: () -> List<Pair<Int, List<String>>>,
    private val watchlist: WatchlistServerClient,
    private val renameHistory: RenameHistoryServerClient,
    private val pipelineEvents: PipelineEventServerClient,
    private val openAI: () -> OpenAIClient,
    private val detailCache: () -> TMDBDetailCache,
    private val shown: DailyHighlightShownStore,
) : DailyHighlightSource {

    override fun isHouseholdOwner(): Boolean = isOwner()

    override fun isPlexConnected(): Boolean = plexConnected()

    override suspend fun fetchServerTime(): ServerHighlightTime? {
        val row = try {
            watchlist.fetchHouseholdSettings(householdUserIds())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        return ServerHighlightTime(row.dailyHighlightHour, row.dailyHighlightMinute, row.highlightUpdatedAt)
    }

    override suspend fun pushTime(hour: Int, minute: Int): Double? {
        // A blank user id means there is no owner row to write, so nothing is pushed.
        val uid = userId().takeIf { it.isNotBlank() } ?: return null
        return try {
            val current = watchlist.fetchHouseholdSettings(householdUserIds())
            // Seconds since the epoch as a Double, keeping the fractional part, e.g. 1500 ms
            // becomes 1.5; the same value is saved and returned so the caller can compare it with
            // the server's highlightUpdatedAt.
            val updatedAt = System.currentTimeMillis() / MILLIS_PER_SECOND
            // Fields this call does not own are copied from the current row so a time change does
            // not reset them; with no row, 99 and false are written as defaults.
            watchlist.saveHouseholdSettings(
                userId = uid,
                householdMaxAge = current?.householdMaxAge ?: 99,
                reGrabAllowedForMembers = current?.reGrabAllowedForMembers ?: false,
                dailyHighlightHour = hour,
                dailyHighlightMinute = minute,
                highlightUpdatedAt = updatedAt,
            )
            updatedAt
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("Failed to push household settings (will retry on next sync): ${e.message}")
            null
        }
    }

    override suspend fun prepare(): HighlightContent {
        // Renames since the device's local midnight.
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond().toDouble()
        val recent: List<RenameHistoryEntry> = try {
            val all = renameHistory.fetchSince(midnight)
            AppLogger.info("Daily Highlight: fetched ${all.size} rename history entries since midnight")
            all
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A fetch failure is reported separately from an empty day so the caller can tell "no
            // data" from "could not ask".
            return HighlightContent.FetchFailed(e.message ?: e.toString())
        }
        if (recent.isEmpty()) return HighlightContent.NothingNew("no rename history entries today")

        val freshRenames = shown.filterNewEntries(recent)
        AppLogger.info(
            "Daily Highlight: ${freshRenames.size}/${recent.size} entries remain after filtering previously shown",
        )
        if (freshRenames.isEmpty()) return HighlightContent.NothingNew("all entries already highlighted")

        // Skip any rename belonging to a watchlist item the user deleted
        // (skipped when the set is empty).
        val dismissed = dismissedSyncItemKeys()
        val activeRenames = if (dismissed.isEmpty()) freshRenames else freshRenames.filter { entry ->
            val tmdbId = entry.tmdbId ?: return@filter true
            // The key must use the same "movie"/"show" spelling as the dismissed set, or nothing
            // would be filtered.
            val mediaType = if (DailyHighlightContentGenerator.isMovie(entry)) "movie" else "show"
            "$tmdbId:$mediaType" !in dismissed
        }
        if (activeRenames.isEmpty()) return HighlightContent.NothingNew("all entries belong to deleted watchlist items")
        AppLogger.info(
            "Daily Highlight: ${activeRenames.size} active entries after excluding deleted watchlist items",
        )

        // Group by genre and pick the best group.
        val genreMap = HashMap<Int, List<String>>()
        for ((tmdbId, genres) in watchlistGenres()) {
            // A tmdbId can recur: keep an earlier entry that already has genres.
            genreMap[tmdbId] = genreMap[tmdbId].orEmpty().ifEmpty { genres }
        }
        val enriched = DailyHighlightContentGenerator.enrichEntries(activeRenames, detailCache()) { tmdbId ->
            genreMap[tmdbId] ?: emptyList()
        }
        val group = DailyHighlightContentGenerator.selectBestGenreGroup(enriched, activeRenames)
        val genre = group.genre ?: "Unknown"
        AppLogger.info("Daily Highlight: best genre group = \"$genre\" with ${group.entries.size} entries")

        // AI summary; on failure fall back to the template summary.
        val summary: String = try {
            openAI().generateDailyHighlight(
                entries = group.entries,
                genre = group.genre,
                totalCount = activeRenames.size,
                serverName = mediaServerName(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Daily Highlight: AI failed, using fallback: ${e.message}")
            // The fallback summarises every active entry, not only the best genre group.
            DailyHighlightContentGenerator.fallbackSummary(activeRenames)
        }

        // Entries are recorded as shown only in the delivery callback, so a highlight that is
        // prepared but never sent is offered again next time.
        return HighlightContent.Ready(body = summary) { afterSend(summary, activeRenames) }
    }

    /**
     * After delivery: save the summary as a `pipeline_events` row for iOS
     * delivery, then record the entries as shown. A failed save is logged and
     * the entries are still recorded.
     */
    private suspend fun afterSend(body: String, recent: List<RenameHistoryEntry>) {
        val event = PipelineEvent(
            type = EventType.info,
            message = body,
            source = EventSource.macos,
            severity = Severity.info,
            addedByUserId = userId().takeIf { it.isNotBlank() },
        )
        try {
            pipelineEvents.save(event.toRecord(clientId()))
            AppLogger.info("Daily Highlight: pipeline event saved for iOS delivery")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.error("Daily Highlight: failed to save pipeline event: ${e.message}")
        }
        // Marking runs even when the save above failed, so the same entries are not highlighted
        // twice.
        shown.markAsShown(recent)
    }

    private companion object {
        const val MILLIS_PER_SECOND = 1000.0
    }
}
