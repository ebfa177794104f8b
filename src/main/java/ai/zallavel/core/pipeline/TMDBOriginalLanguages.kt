package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.getNormalizedLanguageCode
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Resolves the TMDB "original_language" for a tmdb id, using the movie or TV details record.
 * Answers are persisted as JSON in [defaults] under [key], so each id costs at most one
 * successful TMDB request; a failed lookup is not stored and is asked again on the next call.
 */
class TMDBOriginalLanguages(
    private val defaults: KeyValueStore,
    private val key: String = storeKey,
) {
    private val lock = Any()
    /**
     * Filled once at construction from the store; later edits to the store by others are not read
     * back.
     */
    private val answers: MutableMap<String, String> = load()

    /** Answer values are normalized language codes; the empty string is a recorded
     *  "TMDB has no usable code" answer, stored so it is not asked again, while a failed
     *  lookup is not stored. */
    companion object {
        const val storeKey = "tmdbOriginalLanguages"

        fun key(tmdbId: Int, mediaType: MediaType): String {
            // Movie and TV ids share one number space on TMDB, so the prefix keeps "movie:550" and
            // "tv:550" apart.
            val prefix = if (mediaType == MediaType.movie) "movie:" else "tv:"
            return prefix + tmdbId
        }
    }

    /** True when an answer for this id is already stored, even an empty one. */
    fun hasAnswer(tmdbId: Int, mediaType: MediaType): Boolean =
        synchronized(lock) { answers.containsKey(key(tmdbId, mediaType)) }

    /** The id's original language code, or null when none is known. A stored answer is returned
     *  without asking TMDB; with no [client] only stored answers are used. A failed lookup is
     *  logged, returns null and is not stored. */
    suspend fun resolve(tmdbId: Int, mediaType: MediaType, client: TMDBClientProtocol?): String? {
        if (tmdbId <= 0) return null
        val answerKey = key(tmdbId, mediaType)
        synchronized(lock) {
            // An empty stored answer maps to null but still stops a second TMDB request.
            answers[answerKey]?.let { cached -> return cached.ifEmpty { null } }
        }
        // Checked only after the cache, so stored answers are served even without a client.
        if (client == null) return null
        val language: String? = try {
            if (mediaType == MediaType.movie) {
                client.movieDetails(tmdbId).originalLanguage
            } else {
                client.tvDetails(tmdbId, "en-US").originalLanguage
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            AppLogger.warning("Original language: TMDB lookup failed for $answerKey: ${e.localizedMessage ?: e}")
            return null
        }
        // "und" is TMDB's "undetermined" and is recorded as no code.
        val fetched = language?.getNormalizedLanguageCode()?.takeIf { it != "und" } ?: ""
        // The whole map is rewritten on each new answer, inside the lock, so concurrent resolves
        // cannot persist a stale snapshot over a newer one.
        synchronized(lock) {
            answers[answerKey] = fetched
            defaults.edit()
                .putString(key, JSONObject(answers.toMap()).toString())
                .commit()
        }
        return fetched.ifEmpty { null }
    }

    // region Persistence
    private fun load(): MutableMap<String, String> {
        // No stored value yields an empty map, so every id is looked up once.
        val raw = defaults.getString(key, null) ?: return LinkedHashMap()
        return try {
            val json = JSONObject(raw)
            json.keys().asSequence().associateWithTo(LinkedHashMap()) {
                // A non-string value is read as "", so it counts as a "no code" answer rather than
                // a missing one.
                json.optString(it, "")
            }
        } catch (e: Exception) { LinkedHashMap() }   // a corrupt store behaves as empty
    }
    // endregion
}
