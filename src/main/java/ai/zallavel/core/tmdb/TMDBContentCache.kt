package ai.zallavel.core.tmdb

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

/**
 * Day-scoped cache of the TMDb lists (trending / popular), persisted as five independent JSON
 * string values under their own category keys. An item is a cache hit only while it was cached
 * during the *current calendar day* in the [zone] time zone (computed from the epoch
 * milliseconds stored alongside the JSON); an empty list, a decode failure, or a miss all read
 * as null.
 *
 * Persistence goes through the injected [KeyValueStore]; a refused `commit()` is logged through
 * [AppLogger.error].
 */
class TMDBContentCache(
    private val store: KeyValueStore,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {

    /** The five cached categories, each a single independent JSON string value. */
    enum class Category(val key: String) {
        TRENDING_TODAY("tmdb_cache_trending_today"),
        TRENDING_WEEK("tmdb_cache_trending_week"),
        POPULAR_STREAMING("tmdb_cache_popular_streaming"),
        POPULAR_ON_TV("tmdb_cache_popular_on_tv"),
        POPULAR_IN_THEATERS("tmdb_cache_popular_in_theaters");

        /** The sibling epoch-millis (Long) value stored alongside [key]'s JSON. */
        val timestampKey: String get() = "${key}_timestamp"
    }

    fun cacheTrendingToday(results: List<TMDBSearchResult>) = cache(Category.TRENDING_TODAY, results)
    fun cacheTrendingWeek(results: List<TMDBSearchResult>) = cache(Category.TRENDING_WEEK, results)
    fun cachePopularStreaming(results: List<TMDBSearchResult>) = cache(Category.POPULAR_STREAMING, results)
    fun cachePopularOnTV(results: List<TMDBSearchResult>) = cache(Category.POPULAR_ON_TV, results)
    fun cachePopularInTheaters(results: List<TMDBSearchResult>) = cache(Category.POPULAR_IN_THEATERS, results)

    fun getTrendingToday(): List<TMDBSearchResult>? = get(Category.TRENDING_TODAY)
    fun getTrendingWeek(): List<TMDBSearchResult>? = get(Category.TRENDING_WEEK)
    fun getPopularStreaming(): List<TMDBSearchResult>? = get(Category.POPULAR_STREAMING)
    fun getPopularOnTV(): List<TMDBSearchResult>? = get(Category.POPULAR_ON_TV)
    fun getPopularInTheaters(): List<TMDBSearchResult>? = get(Category.POPULAR_IN_THEATERS)

    /**
     * Encodes through [TMDBSearchResult.toJson] and writes the JSON and the creation timestamp
     * together in one committed edit. A failed write is logged with
     * `"Failed to cache content for $key: the store refused the write"`.
     */
    fun cache(category: Category, results: List<TMDBSearchResult>) {
        // An empty results list still stores "[]" with a fresh timestamp, and it reads back as
        // null.
        val array = JSONArray()
        results.forEach { array.put(it.toJson()) }
        val serialized = array.toString()
        // The JSON and its timestamp go in one commit, so a reader never sees new JSON paired with
        // an old day or the reverse.
        val wasWritten = store.edit()
            .putString(category.key, serialized)
            .putLong(category.timestampKey, System.currentTimeMillis())
            .commit()
        if (!wasWritten) {
            AppLogger.error("Failed to cache content for ${category.key}: the store refused the write")
        }
    }

    // A missing or expired timestamp returns null before any JSON is parsed.
    fun get(category: Category): List<TMDBSearchResult>? =
        if (isExpired(category)) null else load(category)

    /** Every cached title across all five categories, deduplicated (expiry is not checked). */
    fun allCachedTitles(): List<String> =
        Category.entries
            .flatMap { load(it).orEmpty().map(TMDBSearchResult::title) }
            .distinct()

    /** Removes every category's JSON and timestamp. */
    fun clearAllCache() {
        // All ten keys are removed in one edit and one commit. Unlike cache(), a refused commit
        // here is not logged, yet the info line still prints.
        val editor = store.edit()
        for (category in Category.entries) {
            editor.remove(category.key)
            editor.remove(category.timestampKey)
        }
        editor.commit()
        AppLogger.info("TMDb content cache cleared")
    }

    /** Per-category presence and age in fractional hours (`null` age = no timestamp recorded). */
    data class CacheStats(
        val hasTrendingToday: Boolean,
        val hasTrendingWeek: Boolean,
        val hasPopularStreaming: Boolean,
        val hasPopularOnTV: Boolean,
        val hasPopularInTheaters: Boolean,
        val trendingTodayAge: Double?,
        val trendingWeekAge: Double?,
        val popularStreamingAge: Double?,
        val popularOnTVAge: Double?,
        val popularInTheatersAge: Double?,
    ) {
        val allCategoriesCached: Boolean
            get() = hasTrendingToday && hasTrendingWeek && hasPopularStreaming &&
                hasPopularOnTV && hasPopularInTheaters

        /** E.g. `"Trending Today: 0.3h, Streaming: 5.1h"`; `"No cached content"`
         * when every category is empty. */
        val description: String
            get() = listOfNotNull(
                part("Trending Today", hasTrendingToday, trendingTodayAge),
                part("Trending Week", hasTrendingWeek, trendingWeekAge),
                part("Streaming", hasPopularStreaming, popularStreamingAge),
                part("On TV", hasPopularOnTV, popularOnTVAge),
                part("In Theaters", hasPopularInTheaters, popularInTheatersAge),
            ).ifEmpty { null }?.joinToString(", ") ?: "No cached content"

        /**
         * Both presence and age are required, so an expired category with a timestamp is left out
         * of the description.
         */
        private fun part(label: String, has: Boolean, age: Double?): String? =
            if (has && age != null) "$label: ${"%.1f".format(Locale.US, age)}h" else null
    }

    // The has* flags go through get(), so they honour expiry and the filter, while the ages only
    // need a timestamp. A category cached yesterday shows an age but counts as absent.
    fun getCacheStats(): CacheStats = CacheStats(
        hasTrendingToday = getTrendingToday() != null,
        hasTrendingWeek = getTrendingWeek() != null,
        hasPopularStreaming = getPopularStreaming() != null,
        hasPopularOnTV = getPopularOnTV() != null,
        hasPopularInTheaters = getPopularInTheaters() != null,
        trendingTodayAge = cacheAgeHours(Category.TRENDING_TODAY),
        trendingWeekAge = cacheAgeHours(Category.TRENDING_WEEK),
        popularStreamingAge = cacheAgeHours(Category.POPULAR_STREAMING),
        popularOnTVAge = cacheAgeHours(Category.POPULAR_ON_TV),
        popularInTheatersAge = cacheAgeHours(Category.POPULAR_IN_THEATERS),
    )

    private fun load(category: Category): List<TMDBSearchResult>? {
        val serialized = store.getString(category.key, null) ?: return null
        return try {
            val array = JSONArray(serialized)
            // A JSONException is also caught here because the stored string may not be an array at
            // all.
            val results = parseArray(array, category.key, TMDBSearchResult.Companion::fromJson)
                // Items lacking originalLanguage are dropped; if none remain it is a cache miss.
                .filter { it.originalLanguage != null }
            // An empty stored array counts as a miss, the same as a missing key.
            results.ifEmpty { null }
        } catch (e: TMDBDecodeException) {
            AppLogger.error("Failed to decode cached content for ${category.key}: ${e.message}")
            null
        } catch (e: JSONException) {
            AppLogger.error("Failed to decode cached content for ${category.key}: ${e.message}")
            null
        }
    }

    private fun timestamp(category: Category): Long? {
        // Long.MIN_VALUE marks "never written", since it cannot be a real cache time; a stored
        // value equal to it would also read as missing.
        val millis = store.getLong(category.timestampKey, NO_TIMESTAMP)
        return if (millis == NO_TIMESTAMP) null else millis
    }

    private fun isExpired(category: Category): Boolean {
        val millis = timestamp(category) ?: return true
        // Read once so both dates use the same zone; calling zone() twice could straddle a zone
        // change and compare days from different zones.
        val zoneId = zone()
        val cachedDay = Instant.ofEpochMilli(millis).atZone(zoneId).toLocalDate()
        // Calendar-day comparison, not a 24-hour window: data cached at 23:50 expires ten minutes
        // later, at midnight in the zone.
        return cachedDay != Instant.now().atZone(zoneId).toLocalDate()
    }

    private fun cacheAgeHours(category: Category): Double? {
        val millis = timestamp(category) ?: return null
        // Fractional hours, e.g. 5,400,000 ms elapsed gives 1.5. A clock set back after caching
        // yields a negative age.
        return (System.currentTimeMillis() - millis) / MILLIS_PER_HOUR
    }

    private companion object {
        const val NO_TIMESTAMP = Long.MIN_VALUE
        const val MILLIS_PER_HOUR = 3_600_000.0
    }
}
