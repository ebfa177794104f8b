package ai.zallavel.core.tmdb

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.concurrent.thread

/**
 * Two-tier detail cache: a bounded in-memory LRU (evicted by entry count and byte cost) in front of
 * a disk cache of the raw response JSON.
 *
 * - [TTL_MS]: disk entries older than this are treated as absent.
 * - [isFresh]: reports whether a disk entry is younger than [NETWORK_SKIP_WINDOW_MS].
 */
class TMDBDetailCache(
    private val directory: File,
    private val maxDiskBytes: Long = MAX_DISK_BYTES,
) {

    /** Wraps a cached value with its byte cost so the memory tier can evict by cost. */
    private class Entry(val value: Any, val cost: Int)

    /**
     * The true access-order flag makes iteration run from least to most recently used, which the
     * eviction loop in remember relies on.
     */
    private val memory = LinkedHashMap<String, Entry>(MEMORY_COUNT_LIMIT, LOAD_FACTOR, true)
    private var memoryCost = 0

    /** Background thread that evicts expired and oversized disk entries at startup. */
    internal val startupEviction: Thread

    init {
        directory.mkdirs()
        // The sweep runs off the constructing thread, and as a daemon it does not keep the process
        // alive.
        startupEviction = thread(isDaemon = true, name = "tmdb-detail-cache-evict") {
            evictExpiredAndOversized()
        }
    }

    fun cacheMovieDetails(details: TMDBMovieDetails, id: Int) {
        store("movie_$id", details, details.rawJson)
    }

    fun cachedMovieDetails(id: Int): TMDBMovieDetails? =
        load("movie_$id") { TMDBMovieDetails.parse(parseObject(it)) }

    fun cacheTVDetails(details: TMDBTVDetails, id: Int) {
        store("tv_$id", details, details.rawJson)
    }

    fun cachedTVDetails(id: Int): TMDBTVDetails? =
        load("tv_$id") { TMDBTVDetails.parse(parseObject(it)) }

    /** True when the disk entry exists and is younger than [NETWORK_SKIP_WINDOW_MS]. */
    fun isFresh(mediaType: String, id: Int): Boolean {
        val file = File(directory, "${mediaType}_$id.json")
        if (!file.exists()) return false
        // For example, a file written four minutes ago is fresh, and one written six minutes ago
        // is not.
        return System.currentTimeMillis() - file.lastModified() < NETWORK_SKIP_WINDOW_MS
    }

    /** Drops every expired entry (by hard TTL) and, if the cache is still oversized, the oldest. */
    fun evictExpiredAndOversized() {
        val files = directory.listFiles() ?: return
        val now = System.currentTimeMillis()
        val live = files.filter { file ->
            if (now - file.lastModified() >= TTL_MS) {
                file.delete()
                false
            } else {
                true
            }
        }

        var total = live.sumOf { it.length() }
        if (total <= maxDiskBytes) return
        // The oldest files by modification time are deleted first; a failed delete leaves the
        // total unchanged, so the loop moves on to the next file.
        for (file in live.sortedBy { it.lastModified() }) {
            if (total <= maxDiskBytes) break
            val size = file.length()
            if (file.delete()) total -= size
        }
    }

    /** Wipes both tiers. */
    fun clearAll() {
        synchronized(memory) {
            memory.clear()
            memoryCost = 0
        }
        directory.listFiles()?.forEach { it.delete() }
    }

    private fun store(key: String, value: Any, raw: String) {
        // An empty body is neither cached in memory nor written to disk.
        if (raw.isEmpty()) return
        val bytes = raw.toByteArray()
        remember(key, Entry(value, bytes.size))

        // Write to a partial file, then move it into place so readers never see a half-written entry.
        val partial = File(directory, "$key.json.partial")
        try {
            partial.writeBytes(bytes)
            Files.move(partial.toPath(), File(directory, "$key.json").toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (_: IOException) {
            partial.delete()
        }
    }

    private inline fun <reified T> load(key: String, parse: (String) -> T): T? {
        (synchronized(memory) { memory[key]?.value } as? T)?.let {
            return it
        }
        val file = File(directory, "$key.json")
        // Expired files are treated as absent here even before the startup sweep has deleted them.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() >= TTL_MS) return null

        val body = try {
            file.readText()
        } catch (_: IOException) {
            return null
        }
        val value = try {
            parse(body)
        } catch (_: TMDBDecodeException) {
            return null
        }
        // Cost here is the character count of the body, whereas store uses the encoded byte count,
        // so the same entry can weigh differently.
        remember(key, Entry(value as Any, body.length))
        return value
    }

    private fun remember(key: String, entry: Entry) = synchronized(memory) {
        memory.remove(key)?.let { memoryCost -= it.cost }
        memory[key] = entry
        memoryCost += entry.cost
        val iterator = memory.iterator()
        while ((memory.size > MEMORY_COUNT_LIMIT || memoryCost > MEMORY_COST_LIMIT) &&
            iterator.hasNext()
        ) {
            // Entries are evicted oldest-access first; the newly remembered entry is last, so it
            // goes only if it alone exceeds a limit.
            memoryCost -= iterator.next().value.cost
            iterator.remove()
        }
    }

    companion object {
        /** Age below which [isFresh] reports a disk entry as fresh. */
        const val NETWORK_SKIP_WINDOW_MS = 5L * 60 * 1000

        /** Hard staleness ceiling. */
        private const val TTL_MS = 7L * 24 * 60 * 60 * 1000
        private const val MEMORY_COUNT_LIMIT = 50
        private const val MEMORY_COST_LIMIT = 10 * 1024 * 1024
        private const val MAX_DISK_BYTES = 50L * 1024 * 1024
        private const val LOAD_FACTOR = 0.75f
    }
}
