package ai.zallavel.core.tmdb

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Two-tier (memory + disk) cache for TMDb poster images.
 *
 * A bounded in-memory LRU in front of a bounded on-disk, content-addressed (SHA-256 of the URL)
 * cache, both served through a single OkHttp client so repeated loads of the same poster don't
 * re-hit the CDN.
 *
 * Caches are shared by directory: every [TMDBImageCache] instance resolving to the same cache
 * directory delegates to one shared store (one LRU, one disk-usage accounting, one in-flight
 * registry), so concurrent instances never evict or double-download each other's entries.
 * [image] is safe to call from any context; `null` means not cached and not fetchable.
 */
class TMDBImageCache(
    directory: File,
    http: OkHttpClient,
    memoryCapacity: Long = DEFAULT_MEMORY_CAPACITY,
    diskCapacity: Long = DEFAULT_DISK_CAPACITY
) {
    /**
     * One cache directory's shared bookkeeping. All [TMDBImageCache] objects for the same
     * directory must see the same LRU and in-flight map, so both are keyed on the directory itself.
     */
    private class Store(
        val directory: File,
        val http: OkHttpClient,
        val memoryCapacity: Long,
        val diskCapacity: Long
    ) {
        /** Access-ordered LRU so the eldest entry is evicted first under memory pressure. Guarded by itself. */
        val memory = LinkedHashMap<String, ByteArray>(INITIAL_CAPACITY, LOAD_FACTOR, true)
        var memoryUsage = 0L

        /** In-flight loads keyed by disk filename, so concurrent requests for one poster share a download. */
        val inFlight = ConcurrentHashMap<String, CompletableDeferred<ByteArray?>>()

        /**
         * Running disk-usage total for [diskCapacity] enforcement, so writing one poster doesn't
         * re-stat the whole directory. Seeded by one scan on first write; `null` means it hasn't
         * been computed (or was invalidated). Guarded by [diskLock].
         */
        var diskTotal: Long? = null
        val diskLock = Any()

        init {
            directory.mkdirs()
        }
    }

    /**
     * The key is normalized and absolute, so "cache/../cache" and "cache" share one store.
     * Constructor http and capacities are ignored once a store exists for that directory.
     */
    private val store = stores.computeIfAbsent(directory.absoluteFile.normalize()) {
        Store(it, http, memoryCapacity, diskCapacity)
    }

    /** The cache directory this instance resolves to. */
    private val directory: File
        get() = store.directory

    /** The OkHttp client this instance fetches misses with (the first instance of the directory wins). */
    private val http: OkHttpClient
        get() = store.http

    private val memoryCapacity: Long
        get() = store.memoryCapacity

    private val diskCapacity: Long
        get() = store.diskCapacity

    private val memory: LinkedHashMap<String, ByteArray>
        get() = store.memory

    /** True when [other] delegates to the same shared store (same cache directory). */
    internal fun sharesStoreWith(other: TMDBImageCache): Boolean = store === other.store

    /**
     * Resolves a poster [url] to its image bytes: memory first, then disk, then a network fetch
     * whose bytes are persisted for next time. Best-effort — `null` if nothing is cached and the
     * fetch fails. Concurrent calls for the same URL share a single download rather than racing
     * duplicates at the CDN.
     */
    suspend fun image(url: String): ByteArray? {
        val key = keyFor(url)
        while (true) {
            // Re-check the memory tier on every pass: concurrent starters warm it for us.
            synchronized(memory) { memory[key] }?.let { return it }

            val mine = CompletableDeferred<ByteArray?>()
            // putIfAbsent is the single starter gate: exactly one caller per key gets null back
            // and performs the load.
            val existing = store.inFlight.putIfAbsent(key, mine)
            if (existing == null) {
                try {
                    val bytes = load(key, url)
                    mine.complete(bytes)
                    return bytes
                } finally {
                    // Only dispose our own registration — after a cancellation another caller
                    // may have promoted itself to starter under the same key, and the map must
                    // not forget it.
                    store.inFlight.remove(key, mine)
                    // Cancelling after a successful complete() is a no-op; on failure it wakes
                    // every waiter with CancellationException so one of them retries as starter.
                    mine.cancel()
                }
            }

            try {
                // A starter's exception (including cancel() in its finally) arrives here as
                // CancellationException; ensureActive then only rethrows when this coroutine
                // itself is cancelled.
                return existing.await()
            } catch (e: CancellationException) {
                // The starter (or its download) failed or was cancelled. A genuine cancellation
                // of OUR coroutine must propagate (structured concurrency) — a starter's
                // exception arriving through the deferred must NOT, or one request that was not
                // cancelled would die for one that was. The next pass re-checks the memory tier
                // and, if still empty, promotes itself to starter under the same key — the
                // starter gate is serialized by the map, so waiters never fetch twice.
                currentCoroutineContext().ensureActive()
            }
        }
    }

    /** Disk-then-network load for a single winner of the in-flight race; the loaded bytes are memory-warmed. */
    private suspend fun load(key: String, url: String): ByteArray? {
        withContext(Dispatchers.IO) { readDisk(key) }?.let {
            remember(key, it)
            return it
        }
        // A failed fetch is neither remembered nor written, so the next call retries the network.
        val bytes = fetch(url) ?: return null
        remember(key, bytes)
        // Memory is warmed before the disk write, so waiters retrying after a failure can find the
        // bytes without a second fetch.
        withContext(Dispatchers.IO) { writeDisk(key, bytes) }
        return bytes
    }

    /** Evicts every cached poster. */
    suspend fun clearCache() {
        synchronized(memory) {
            memory.clear()
            store.memoryUsage = 0
        }
        withContext(Dispatchers.IO) {
            synchronized(store.diskLock) {
                // Holding diskLock keeps a concurrent writeDisk from seeding its total mid-delete;
                // diskTotal is then cleared so the next write rescans.
                directory.listFiles()?.forEach { it.delete() }
                store.diskTotal = null
            }
        }
        AppLogger.info("TMDb poster image cache cleared")
    }

    /** Summary of current cache usage for diagnostics. */
    fun getCacheStats(): CacheStats {
        val memoryBytes = synchronized(memory) { store.memoryUsage }
        // This scans the directory without diskLock, so it can disagree briefly with the running
        // diskTotal.
        val diskBytes = directory.listFiles()?.sumOf(File::length) ?: 0L
        return CacheStats(
            memoryUsage = memoryBytes,
            diskUsage = diskBytes,
            memoryCapacity = memoryCapacity,
            diskCapacity = diskCapacity
        )
    }

    /**
     * Fetches [url] through OkHttp, suspending (not blocking) on the call. `null` on any network
     * error, non-success status, or unparseable URL — callers treat absence as "no artwork".
     * Cancellation cancels the underlying call so a torn-down grid doesn't leave bytes streaming.
     */
    private suspend fun fetch(url: String): ByteArray? {
        val request = try {
            // Request.Builder.url throws IllegalArgumentException for unparseable URLs; that is
            // mapped to "no artwork".
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            return null
        }
        return suspendCancellableCoroutine { continuation ->
            val call = http.newCall(request)
            // Registered before enqueue so a cancellation racing the call still cancels it.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // isActive guards against resuming after cancellation, which would otherwise
                    // throw.
                    if (continuation.isActive) continuation.resume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including non-success statuses and
                    // body read errors.
                    val bytes = response.use {
                        if (!it.isSuccessful) null
                        else try {
                            it.body?.bytes()
                        } catch (e: IOException) {
                            null
                        }
                    }
                    if (continuation.isActive) continuation.resume(bytes)
                }
            })
        }
    }

    private fun remember(key: String, bytes: ByteArray) {
        synchronized(memory) {
            // Skip entries that alone exceed the budget so one huge image can't flush the whole cache.
            if (bytes.size > memoryCapacity) return
            // Pop-before-put so a re-added key swaps to the most-recent position (LRU promotion).
            memory.remove(key)?.let { store.memoryUsage -= it.size }
            memory[key] = bytes
            store.memoryUsage += bytes.size

            // Iteration order of an access-ordered LinkedHashMap is eldest first, so entries are
            // evicted least-recently-used first. The new entry is last and survives because it
            // alone fits the budget.
            var iterator = memory.entries.iterator()
            while (store.memoryUsage > memoryCapacity && iterator.hasNext()) {
                val eldest = iterator.next()
                store.memoryUsage -= eldest.value.size
                iterator.remove()
            }
        }
    }

    private fun readDisk(key: String): ByteArray? {
        val file = File(directory, key)
        // A file removed between exists() and readBytes() surfaces as IOException and yields null.
        if (!file.exists()) return null
        return try {
            val bytes = file.readBytes()
            file.setLastModified(System.currentTimeMillis()) // touch so disk eviction is LRU too
            bytes
        } catch (e: IOException) {
            null
        }
    }

    private fun writeDisk(key: String, bytes: ByteArray) {
        synchronized(store.diskLock) {
            val file = File(directory, key)

            // Seed the running total from one scan, then track deltas. An overwrite costs no
            // extra stat calls — the replaced file's size IS the delta.
            var usage = store.diskTotal ?: (directory.listFiles()?.sumOf(File::length) ?: 0L)
            val previous = if (file.exists()) file.length() else 0L
            try {
                file.writeBytes(bytes)
            } catch (e: IOException) {
                // Forcing a rescan on the next write is safer than guessing how much of the file
                // was written before the failure.
                store.diskTotal = null // a partial write may have touched the accounting
                return
            }
            // Worked example: usage 190 MB, overwriting a 2 MB file with 5 MB gives 190 + 5 - 2 =
            // 193 MB.
            usage += bytes.size - previous

            // Evict oldest-touched files until back under budget (this one was just written, so
            // it is the newest and goes last).
            if (usage > diskCapacity) {
                // Sorted oldest-touched first; readDisk's setLastModified keeps this order close
                // to LRU. The loop stops as soon as usage is within budget.
                val files = directory.listFiles().orEmpty().sortedBy { it.lastModified() }
                for (victim in files) {
                    if (usage <= diskCapacity) break
                    val size = victim.length()
                    // Usage only drops when deletion succeeds, so an undeletable file keeps
                    // counting toward the total.
                    if (victim.delete()) usage -= size
                }
            }
            store.diskTotal = usage
        }
    }

    private fun keyFor(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // Produces 64 lowercase hex characters, a fixed-length filename safe for any URL.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Summary of current cache usage. */
    data class CacheStats(
        val memoryUsage: Long,
        val diskUsage: Long,
        val memoryCapacity: Long,
        val diskCapacity: Long
    ) {
        val memoryUsageMB: Double get() = memoryUsage / BYTES_PER_MB
        val diskUsageMB: Double get() = diskUsage / BYTES_PER_MB
        /**
         * A zero capacity reports 0% rather than dividing by zero.
         */
        val memoryPercentage: Double get() = if (memoryCapacity > 0) (memoryUsage.toDouble() / memoryCapacity) * PERCENT else 0.0
        val diskPercentage: Double get() = if (diskCapacity > 0) (diskUsage.toDouble() / diskCapacity) * PERCENT else 0.0
    }

    private companion object {
        const val DEFAULT_MEMORY_CAPACITY = 50L * 1024 * 1024  // 50 MB
        const val DEFAULT_DISK_CAPACITY = 200L * 1024 * 1024   // 200 MB

        /** Shared stores keyed by normalized absolute cache directory — see the class KDoc. */
        val stores = ConcurrentHashMap<File, Store>()

        const val BYTES_PER_MB = 1024.0 * 1024
        const val PERCENT = 100.0

        // LinkedHashMap LRU tuning: initial capacity and load factor.
        const val INITIAL_CAPACITY = 64
        const val LOAD_FACTOR = 0.75f
    }
}
