package ai.zallavel.core.viewmodels

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Title logos shared by every detail screen, so reopening a title neither re-asks TMDB and Plex
 * nor re-downloads the artwork. A found logo and a settled absence are kept for the process's
 * life; a failed lookup is not kept, so the next open tries again.
 */
class TitleLogoStore(
    private val http: OkHttpClient,
    private val decoder: TitleLogoDecoder,
) {
    /** Settled lookups by [key]: [TitleLogoLookup.Found] or [TitleLogoLookup.Absent]. */
    private val settled = HashMap<String, TitleLogoLookup>()

    /**
     * The logo stored under [key], asking [fetch] on a miss. Null when the title has no logo or
     * the lookup failed.
     */
    suspend fun logo(key: String, fetch: suspend () -> TitleLogoLookup): TitleLogo? {
        // The lock covers only the map, not the fetch. Two first opens of one key may both fetch,
        // and the later store wins.
        val known = synchronized(settled) { settled[key] }
        val lookup = known ?: fetch()
        // A failed lookup is not stored, so the next call fetches again.
        if (known == null && lookup !is TitleLogoLookup.Failed) {
            synchronized(settled) { settled[key] = lookup }
        }
        return (lookup as? TitleLogoLookup.Found)?.logo
    }

    /** One cancellable GET of the artwork; null on a bad URL, a failed call or a non-200 answer. */
    suspend fun download(url: String): ByteArray? {
        // A malformed URL makes the builder throw IllegalArgumentException.
        val request = try {
            Request.Builder().url(url).header("Accept", "image/png,image/*").build()
        } catch (_: IllegalArgumentException) {
            return null
        }
        return suspendCancellableCoroutine { continuation ->
            val call = http.newCall(request)
            // Registered before enqueue, so cancelling the coroutine cancels the HTTP call too.
            continuation.invokeOnCancellation(CallCancellation(call))
            call.enqueue(BytesCallback(continuation))
        }
    }

    /** The platform's decode of PNG bytes; null when they do not decode. */
    fun decode(bytes: ByteArray): TitleLogo? = decoder.make(bytes)

    companion object {
        /** Movies and series share TMDB ids, so the kind is part of the key. */
        fun key(tmdbId: Int, isMovie: Boolean): String = "${if (isMovie) "movie" else "tv"}-$tmdbId"
    }
}
