package ai.zallavel.core.pipeline

import ai.zallavel.core.tmdb.TMDBMediaKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class AgeLimitedTitles {

    data class Title(val id: Int, val kind: TMDBMediaKind, val certification: String?) {
        val key: String get() = "${kind.rawValue}-$id"
    }

    private val known = HashMap<String, String>()
    private val lock = Mutex()

    suspend fun <Item> allowed(
        items: List<Item>,
        maxAge: Int,
        title: (Item) -> Title,
        usCertification: suspend (tmdbId: Int, kind: TMDBMediaKind) -> String?,
    ): List<Item> {
        // The list is returned as is, without any lookups.
        if (maxAge >= NO_LIMIT) return items

        val keys = items.map(title)
        // Only titles with no certification of their own and no cached rating are looked up;
        // distinctBy keeps one lookup per key when the same title appears twice.
        val unknown = lock.withLock {
            keys.filter { it.key !in known && it.certification.isNullOrEmpty() }
                .distinctBy { it.key }
        }
        val gate = Semaphore(LOOKUPS_AT_ONCE)
        coroutineScope {
            unknown.map { t ->
                async {
                    val result = gate.withPermit {
                        try {
                            // A null certification is stored as empty so the title is not looked up again.
                            usCertification(t.id, t.kind) ?: ""
                        } catch (ce: CancellationException) {
                            // Cancellation is rethrown so the scope can stop; any other failure
                            // leaves the key uncached and it is retried on the next call.
                            throw ce
                        } catch (_: Exception) {
                            null
                        }
                    } ?: return@async
                    lock.withLock { known[t.key] = result }
                }
            }.awaitAll()
        }

        // A copy is read under the lock once, so filtering does not hold the lock or see entries
        // change midway.
        val snapshot = lock.withLock { HashMap(known) }
        // Order and duplicates of items are kept; a title with no rating at all still goes to
        // ContentRating.allows as null.
        return items.zip(keys).mapNotNull { (item, t) ->
            // A title's own certification takes precedence; the looked-up rating only fills in
            // when it has none.
            val rating = if (t.certification.isNullOrEmpty()) snapshot[t.key] else t.certification
            if (ContentRating.allows(rating, maxAge)) item else null
        }
    }

    companion object {
        // maxAge at or above this means unrestricted.
        const val NO_LIMIT = 99

        // Maximum number of certification lookups running at once.
        private const val LOOKUPS_AT_ONCE = 8
    }
}
