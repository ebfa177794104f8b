package ai.zallavel.core.rename

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Memoizes the AI edge calls (tie-breaks, title corrections, title enrichment)
// so that identical requests share one call and one answer.
class EdgeCallMemo {
    companion object {
        private const val MAX_ENTRIES = 200
        /**
         * Unit separator keeps joined key parts from running together, e.g. "a b"+"c" versus
         * "a"+"b c".
         */
        private const val SEPARATOR = "\u001F"

        private val SEASON_EPISODE =
            listOf(
                // sNNeEE
                Regex("""(?:^|[ ._\-\[(])s(\d{1,2})[ ._-]?e\d{1,4}"""),
                // NxMM
                Regex("""(?:^|[ ._\-\[(])(\d{1,2})x\d{2,3}(?!\d)"""),
            )

        /**
         * Cache scope for a filename: a name carrying a season/episode marker is
         * reduced to its title plus season, so all episodes of one season share a
         * key. Otherwise the lowercased filename is the scope.
         */
        fun filenameScope(filename: String): String {
            val lower = filename.lowercase()
            for (pattern in SEASON_EPISODE) {
                val match = pattern.find(lower) ?: continue
                val season = match.groupValues[1].toIntOrNull() ?: continue
                // For "show.name.s01e02.mkv" the title is "show.name" and the scope "show.name
                // s1"; the season's leading zero is dropped by toIntOrNull.
                val title = lower.substring(0, match.range.first)
                // A marker at the very start leaves no title, so the whole lowercased name is kept
                // rather than a bare "s1" scope shared by unrelated files.
                if (title.any(Char::isLetterOrDigit)) return "$title s$season"
            }
            return lower
        }
    }

    private val tieBreaks = LRUCache<String, CompletableDeferred<TieBreakerResult?>>(MAX_ENTRIES)

    private val titles = LRUCache<String, CompletableDeferred<String?>>(MAX_ENTRIES)

    fun removeAll() {
        tieBreaks.removeAll()
        titles.removeAll()
    }

    suspend fun selectBestMatch(
        filename: String,
        parsedTitle: String,
        candidates: List<String>,
        candidateIDs: List<Int>,
        openAI: OpenAIClientProtocol,
    ): TieBreakerResult? {
        val key =
            (
                listOf("tie", filenameScope(filename), parsedTitle.lowercase()) +
                    candidates +
                    candidateIDs.map { it.toString() }
            ).joinToString(SEPARATOR)
        return answer(key, tieBreaks) {
            openAI.selectBestMatch(filename, parsedTitle, candidates, candidateIDs)
        }
    }

    suspend fun correctTitle(
        query: String,
        filename: String,
        mediaType: String,
        openAI: OpenAIClientProtocol,
    ): String? {
        val key =
            listOf(
                "correct",
                filenameScope(filename),
                query.lowercase(),
                mediaType,
            ).joinToString(SEPARATOR)
        return answer(key, titles) {
            openAI.correctTitle(query, filename, mediaType)
        }
    }

    suspend fun enrichMovieTitle(
        query: String,
        openAI: OpenAIClientProtocol,
    ): String? {
        // Unlike the others, the query is not lowercased, so keys differ by case.
        val key = listOf("enrich", query).joinToString(SEPARATOR)
        return answer(key, titles) { openAI.enrichMovieTitle(query) }
    }

    private suspend fun <T> answer(
        key: String,
        cache: LRUCache<String, CompletableDeferred<T?>>,
        ask: suspend () -> T?,
    ): T? {
        // A cached deferred, finished or still running, is awaited instead of starting a second
        // call, so concurrent identical requests share one answer.
        cache.get(key)?.let { pending ->
            try {
                return pending.await()
            } catch (
                @Suppress("TooGenericExceptionCaught", "detekt:TooGenericExceptionCaught")
                error: Throwable,
            ) {
                // Rethrows if this caller was itself cancelled, so only another caller's failure
                // falls through to a fresh request.
                currentCoroutineContext().ensureActive()
                // Another caller's request failed: make our own request below.
            }
        }
        val pending = CompletableDeferred<T?>()
        // The entry is stored before the call starts, so callers arriving meanwhile wait on it
        // rather than asking again.
        cache.set(key, pending)
        return try {
            ask().also { pending.complete(it) }
        } catch (
            @Suppress("TooGenericExceptionCaught", "detekt:TooGenericExceptionCaught")
            error: Throwable,
        ) {
            // A failed request drops its entry so later callers can try again,
            // but only if the entry is still this request's own.
            if (cache.get(key) === pending) cache.removeValue(key)
            // Waiters receive the same error, and each then retries on its own.
            pending.completeExceptionally(error)
            throw error
        }
    }
}
