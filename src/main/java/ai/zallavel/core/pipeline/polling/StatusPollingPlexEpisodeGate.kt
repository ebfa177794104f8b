package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrSeries
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogLevel
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.jellyfin.EpisodePresence
import ai.zallavel.core.media.plex.PlexEpisodeGate
import ai.zallavel.core.media.plex.PostImportMonitoring

import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Wall-clock seconds between two instants, fractional. */
fun secondsBetween(from: Instant, to: Instant): Double =
    Duration.between(from, to).toMillis() / 1000.0

/**
 * Numbers below 10 are zero-padded to two digits; larger ones print in full, so season 123 episode
 * 4 gives "S123E04".
 */
fun episodeTagString(season: Int, episode: Int) = "S%02dE%02d".format(Locale.ROOT, season, episode)

/** Extract S/E numbers from an episode tag like "S01E03". Returns null for other tag formats. */
internal fun StatusPollingService.Companion.parseEpisodeTag(tag: String): Pair<Int, Int>? {
    // The tag is upper-cased first, so "s01e03" parses the same as "S01E03"; the first S..E..
    // match anywhere in the string is used.
    val match = Regex("S(\\d+)E(\\d+)").find(tag.uppercase()) ?: return null
    // Digit runs too long for an Int make toIntOrNull return null, so the tag is rejected rather
    // than overflowing.
    val season = match.groupValues[1].toIntOrNull() ?: return null
    val episode = match.groupValues[2].toIntOrNull() ?: return null
    return season to episode
}

/** True when the episode gate answers in-library, so the search for this episode can be skipped. */
suspend fun StatusPollingService.shouldSkipEpisodeSearch(
    seriesTitle: String, year: Int?, tmdbId: Int, sonarrId: Int,
    season: Int, episode: Int, connection: SonarrConnection,
): Boolean = episodeGateAnswer(seriesTitle, year, tmdbId, sonarrId, season, episode, connection) ==
    EpisodeGateAnswer.inLibrary

/** Episode-gate answer for one wanted episode.  Branch order matters: re-grab guard,
 *  confirmation memory, then the active media server (Jellyfin or Plex). */
suspend fun StatusPollingService.episodeGateAnswer(
    seriesTitle: String, year: Int?, tmdbId: Int, sonarrId: Int,
    season: Int, episode: Int, connection: SonarrConnection,
): EpisodeGateAnswer {
    val jellyfin = activeMediaServerStore.current is ActiveMediaServer.Jellyfin
    // With Plex active but not connected there is no server to ask, so the episode is treated as
    // missing and the search runs.
    if (!jellyfin && !plexService.isIntegrationConnected) return EpisodeGateAnswer.notInLibrary
    val dedupKey = StatusPollingService.plexGateKey(sonarrId, season, episode)
    // An open re-grab suspends the gate so the new release is left alone.
    if (hasOpenReGrabWindow(dedupKey)) {
        val tag = "S%02dE%02d".format(Locale.ROOT, season, episode)
        AppLogger.infoOnce(
            "regrab-open-$dedupKey",
            "Plex episode gate: $seriesTitle $tag has an open re-grab — gate suspended, leaving the release alone",
        )
        return EpisodeGateAnswer.notInLibrary
    }

    // Confirmation memory shortcut: an episode already confirmed in the library (persisted
    // across restarts) needs no further server check.
    if (dedupKey in plexConfirmedEpisodes) return EpisodeGateAnswer.inLibrary

    if (jellyfin) return jellyfinEpisodeGateAnswer(
        seriesTitle, tmdbId, sonarrId, season, episode, dedupKey, connection,
    )

    // Plex: session-cache verdict first, live fetch second (which fills the cache),
    // and a diagnostic log on a miss.
    val verdict = PlexEpisodeGate.cachedVerdict(sonarrId, season, episode, plexShowRatingKeys, plexEpisodeCache)
    val result = when (verdict) {
        // A cached hit returns straight away; the live-fetch path below only runs for NOT_CACHED.
        PlexEpisodeGate.CachedVerdict.IN_PLEX -> {
            val unmonitored =
                performPlexEpisodeSkip(seriesTitle, sonarrId, season, episode, connection)
            confirmPlexEpisodeAfterSkip(dedupKey, unmonitored, now())
            return EpisodeGateAnswer.inLibrary
        }
        PlexEpisodeGate.CachedVerdict.NOT_IN_PLEX -> return EpisodeGateAnswer.notInLibrary
        PlexEpisodeGate.CachedVerdict.NOT_CACHED -> plexService.isEpisodeInPlex(
            seriesTitle, year, tmdbId, season, episode, null,
        )
    }
    // Populate session cache with episode data for this show.
    val ratingKey = result.ratingKey
    val episodes = result.episodes
    // Only a matched show with a readable episode list is cached, so a failed lookup is retried
    // live next cycle instead of being remembered as empty.
    if (ratingKey != null && episodes != null) {
        plexEpisodeCache = plexEpisodeCache + (ratingKey to episodes)
        // Register the mapping so future cycles resolve this show without another Plex search.
        if (sonarrId > 0) plexShowRatingKeys = plexShowRatingKeys + (sonarrId to ratingKey)
    }

    if (!result.found) {
        // Diagnostic: explain why Plex has no match, logged once per show and reason.
        val tag = episodeTagString(season, episode)
        val yearStr = year?.toString() ?: "none"
        val reason = if (result.ratingKey == null) {
            "no Plex show matched, or Plex could not be read, for title '$seriesTitle' year ${yearStr} tmdbId $tmdbId"
        } else {
            "show ${result.ratingKey} has ${result.episodes?.size ?: 0} episode(s), not this one"
        }
        // Keyed by show and year rather than by episode, so many missing episodes of one show log
        // once per distinct reason.
        AppLogger.logOnceByValue(
            "plex-gate-miss-show-$seriesTitle-$yearStr", reason, LogLevel.INFO,
            "Plex episode gate: $seriesTitle $tag not found in Plex — $reason",
        )
        return EpisodeGateAnswer.notInLibrary
    }

    val unmonitored =
        performPlexEpisodeSkip(seriesTitle, sonarrId, season, episode, connection)
    confirmPlexEpisodeAfterSkip(dedupKey, unmonitored, now())
    return EpisodeGateAnswer.inLibrary
}

/** Confirm the episode once the skip's unmonitor succeeded, or once PlexEpisodeGate accepts
 *  the run of failed unmonitor attempts; otherwise count one more failure. */
private fun StatusPollingService.confirmPlexEpisodeAfterSkip(
    dedupKey: String,
    unmonitored: Boolean,
    at: Instant,
) {
    // A success resets the count to zero; each failure adds one to the stored count, so after two
    // failures this call sees 3.
    val failureCount = if (unmonitored) 0 else (plexUnmonitorFailures[dedupKey] ?: 0) + 1
    val confirmed = PlexEpisodeGate.confirmsAfterSkip(unmonitored, failureCount)
    if (confirmed) {
        // The failure count is cleared on confirmation so a later re-check of the same key starts
        // from zero.
        plexUnmonitorFailures = plexUnmonitorFailures - dedupKey
        confirmPlexEpisode(dedupKey, at)
    } else {
        // Unconfirmed episodes stay out of the confirmed set and are re-checked on the next cycle,
        // each run adding to the failure count.
        plexUnmonitorFailures = plexUnmonitorFailures + (dedupKey to failureCount)
    }
}

/** Record a confirmation with its time and persist immediately. */
private fun StatusPollingService.confirmPlexEpisode(dedupKey: String, at: Instant) {
    plexConfirmedEpisodes = plexConfirmedEpisodes + dedupKey
    plexConfirmedTimestamps = plexConfirmedTimestamps + (dedupKey to at)
    persistPlexConfirmedEpisodes()
}

/** Jellyfin episode-gate answer: match the Sonarr series to Jellyfin by folder and ids, look for
 *  exactly this episode, and hold while Jellyfin still has unnumbered episodes for the series;
 *  see JellyfinEpisodeGate. */
suspend fun StatusPollingService.jellyfinEpisodeGateAnswer(
    seriesTitle: String, tmdbId: Int, sonarrId: Int,
    season: Int, episode: Int, dedupKey: String, connection: SonarrConnection,
): EpisodeGateAnswer {
    val tag = episodeTagString(season, episode)
    val series = sonarrSeriesForGate(sonarrId, connection)
    val presence = jellyfinLibraryService.episodePresence(
        seriesPath = series?.path,
        tvdb = series?.tvdbId,
        tmdb = series?.tmdbId ?: tmdbId.takeIf { it > 0 },
        season = season,
        episode = episode,
    )
    // Works on a mutable copy; the property is only written back where a hold is added or removed,
    // since each write re-serializes and commits the whole map.
    val holds = jellyfinGateHolds.toMutableMap()
    val now = this.now()
    val outcome = JellyfinEpisodeGate.answer(
        presence = presence,
        heldSince = holds[dedupKey],
        now = now,
    )
    return when (outcome) {
        EpisodeGateAnswer.inLibrary -> {
            holds.remove(dedupKey)
            jellyfinGateHolds = holds
            val unmonitored =
                performPlexEpisodeSkip(seriesTitle, sonarrId, season, episode, connection)
            confirmPlexEpisodeAfterSkip(dedupKey, unmonitored, now)
            EpisodeGateAnswer.inLibrary
        }
        EpisodeGateAnswer.notInLibrary -> {
            // A hold existed and the gate now says no: either the episode turned up absent or the
            // hold window ran out, and only the Unknown case is the timeout worth warning about.
            if (holds.remove(dedupKey) != null) {
                jellyfinGateHolds = holds
                // The hold ran out: say so when it is dropped.
                if (presence is EpisodePresence.Unknown) AppLogger.warning(
                    "Jellyfin episode gate: $seriesTitle $tag held for 6 hours while ${presence.unnumbered} " +
                        "of its episodes stayed unnumbered in Jellyfin — letting the search run",
                )
            }
            val why = when (presence) {
                is EpisodePresence.SeriesNotFound ->
                    "no Jellyfin series matched Sonarr's folder ${series?.path ?: "(unknown)"} or its ids"
                null -> "there is no Jellyfin index yet"
                else -> "the series is in Jellyfin without this episode"
            }
            // The reason is part of the once-key, so the same episode logs again when its cause of
            // absence changes.
            AppLogger.infoOnce("jellyfin-gate-miss-$dedupKey-$why", "Jellyfin episode gate: $seriesTitle $tag not found in Jellyfin — $why")
            outcome
        }
        EpisodeGateAnswer.hold -> {
            // The first hold time is kept, never refreshed, so the window is measured from when
            // holding began rather than from the latest poll.
            if (holds[dedupKey] == null) { holds[dedupKey] = now; jellyfinGateHolds = holds }
            if (presence is EpisodePresence.Unknown) AppLogger.infoOnce(
                "jellyfin-gate-hold-$dedupKey",
                "Jellyfin episode gate: $seriesTitle $tag is not in Jellyfin's numbered episodes, " +
                    "and ${presence.unnumbered} of the series' episodes are not numbered yet — " +
                    "holding the search until Jellyfin finishes",
            )
            outcome
        }
    }
}

/** Dedup key → time the Jellyfin gate started holding that episode.  Persisted so a restart
 *  inside the hold window resumes the clock. */
var StatusPollingService.jellyfinGateHolds: Map<String, Instant>
    get() {
        val json = defaults.getString("jellyfinEpisodeGateHoldsV1", null)
            ?: return emptyMap()
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
        val result = LinkedHashMap<String, Instant>()
        for (key in obj.keys()) {
            val seconds = obj.optDouble(key, Double.NaN)
            // Entries whose value is not a number are dropped one by one rather than failing the
            // whole map, so one malformed hold never clears the others.
            if (!seconds.isNaN()) result[key] = Instant.ofEpochMilli((seconds * 1000).toLong())
        }
        return result
    }
    set(value) {
        val obj = JSONObject()
        // Stored as fractional epoch seconds, so 1.5 s after the epoch is written as 1.5 and read
        // back as 1500 ms; precision below a millisecond is lost on the round trip.
        for ((key, instant) in value) obj.put(key, instant.toEpochMilli() / 1000.0)
        // commit() writes synchronously, so a restart right after a hold starts still finds its
        // start time.
        defaults.edit().putString("jellyfinEpisodeGateHoldsV1", obj.toString()).commit()
    }

/** One Sonarr series by id (path and external ids for the Jellyfin match), from a 5-minute cache
 *  of all series.  A failed fetch falls back to the stale cache. */
suspend fun StatusPollingService.sonarrSeriesForGate(sonarrId: Int, connection: SonarrConnection): SonarrSeries? {
    if (sonarrId <= 0) return null
    // A cache younger than 300 seconds is used only when it holds the id; an unknown id forces a
    // fresh fetch even inside the window.
    sonarrSeriesForGateCache?.let { cache ->
        if (secondsBetween(cache.at, now()) < 300.0) cache.series[sonarrId]?.let { return it }
    }
    // Cancellation is rethrown so coroutine cancellation is never swallowed by the general
    // fallback below.
    val all = try { sonarrService.fetchAllSeries(connection) } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return sonarrSeriesForGateCache?.series?.get(sonarrId)   // stale beats no signal, still never a guess
    }
    // First series wins for a duplicated id.
    val byId = LinkedHashMap<Int, SonarrSeries>()
    for (series in all) {
        // The first series with a given id wins; later duplicates are ignored.
        if (series.id !in byId) byId[series.id] = series
    }
    // The cache time is refreshed only on a successful fetch, so a failing Sonarr keeps serving
    // the older snapshot.
    sonarrSeriesForGateCache = StatusPollingService.SonarrSeriesGateCache(at = now(), series = byId)
    return byId[sonarrId]
}

/** The in-library answer for one wanted episode from the Jellyfin index, or null when Jellyfin is
 *  not the active media server. */
internal suspend fun StatusPollingService.jellyfinLibraryAnswer(
    sonarrId: Int, series: SonarrSeries?, tmdbId: Int,
    season: Int, episode: Int, connection: SonarrConnection,
): EpisodeGateAnswer? {
    if (activeMediaServerStore.current !is ActiveMediaServer.Jellyfin) return null
    val found = series ?: sonarrSeriesForGate(sonarrId, connection)
    return when (jellyfinLibraryService.episodePresence(
        seriesPath = found?.path,
        tvdb = found?.tvdbId,
        tmdb = found?.tmdbId ?: tmdbId.takeIf { it > 0 },
        season = season,
        episode = episode,
    )) {
        is EpisodePresence.Present -> EpisodeGateAnswer.inLibrary
        is EpisodePresence.Absent, is EpisodePresence.SeriesNotFound -> EpisodeGateAnswer.notInLibrary
        // Unnumbered episodes or no index yet are not a "no": hold instead.
        is EpisodePresence.Unknown, null -> EpisodeGateAnswer.hold
    }
}

/** Log the skip and unmonitor the episode in Sonarr when the connection asks for it; false only
 *  when the unmonitor call failed. */
suspend fun StatusPollingService.performPlexEpisodeSkip(
    seriesTitle: String, sonarrId: Int, season: Int, episode: Int, connection: SonarrConnection,
): Boolean {
    val tag = episodeTagString(season, episode)
    AppLogger.info("Plex episode gate: $seriesTitle $tag already in Plex — skipping search and unmonitoring")
    // Only unmonitor if the operator isn't retaining episodes as upgrade candidates.
    if (!PostImportMonitoring.shouldUnmonitor(connection.unmonitorAfterPlex, connection.upgradeExistingFiles)) {
        return true
    }

    return try {
        sonarrService.unmonitorEpisode(sonarrId, season, episode, connection)
        true
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than reported as a failed unmonitor.
        throw e
    } catch (e: Exception) {
        AppLogger.warning("Plex episode gate: failed to unmonitor $tag in Sonarr: ${e.localizedDescriptionText()}")
        false
    }
}
