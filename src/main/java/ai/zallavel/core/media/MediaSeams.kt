package ai.zallavel.core.media

import ai.zallavel.core.server.WatchedEpisodeRecord
import java.time.Instant
import java.util.Locale

/** Zero-padded two-digit number, e.g. 7 -> "07". **/
private fun twoDigits(value: Int): String = String.format(Locale.ROOT, "%02d", value)

/** Epoch time in seconds with millisecond precision. **/
val Instant.epochSecondsDouble: Double get() = toEpochMilli() / 1000.0

/** Key of the form "<tmdbId>-SxxEyy". **/
val WatchedEpisodeRecord.episodeKey: String
    get() = "$tmdbId-S${twoDigits(seasonNumber)}E${twoDigits(episodeNumber)}"
