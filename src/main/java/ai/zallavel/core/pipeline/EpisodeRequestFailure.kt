/*
 * Builds the failure sentence from the series title, plus a spoken episode label when a tag is
 * given, then picks the follow-up text by error type.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.server.RequestLimitRefusal
import ai.zallavel.core.tmdb.EpisodeLabel

/** Текст повідомлення, коли запит серії чи епізоду не вдався. */
object EpisodeRequestFailure {
    fun message(seriesTitle: String, tag: String?, error: Throwable): String {
        // A null tag leaves only the series title; otherwise the spoken label follows a comma.
        val what = if (tag != null) "$seriesTitle, ${EpisodeLabel.spoken(tag)}" else seriesTitle
        // Only request-limit refusals show their own message; any other error gets the generic
        // connection hint instead.
        return if (error is RequestLimitRefusal) {
            "$what wasn\u2019t requested. ${error.message}"
        } else {
            "$what wasn\u2019t requested. Check your connection and try again."
        }
    }
}
