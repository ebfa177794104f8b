package ai.zallavel.core.media.plex

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The rules deep links and library reads rest on. */
class PlexRulesTest {
    private fun item(rk: String?, vararg guids: String): Map<String, Any?> =
        mapOf("ratingKey" to rk, "Guid" to guids.map { mapOf("id" to it) })

    @Test
    fun `section index maps TMDB ids to the first rating key and skips what it cannot read`() {
        val index = PlexSectionIndex.ratingKeysByTmdbId(listOf(
            item("1", "imdb://tt1", "tmdb://949"),
            item("2", "tmdb://949"),
            item(null, "tmdb://348"),
            item("3", "tmdb://abc"),
            item("4", "tmdb://348"),
        ))
        assertEquals(mapOf(949 to "1", 348 to "4"), index)
    }

    @Test
    fun `a resolved server URL is held for its machine only and until it expires`() {
        var now = 0L
        val resolved = PlexResolvedServerURL({ now }, ttlMillis = 1_000)
        resolved.hold("m1", "http://a:32400")
        assertEquals("http://a:32400", resolved.url("m1"))
        assertNull(resolved.url("m2"))
        now = 1_000
        assertNull(resolved.url("m1"))
        assertTrue(resolved.holdsAny)
        resolved.clear()
        assertFalse(resolved.holdsAny)
    }

    @Test
    fun `a section read that fails is not cached and the next read tries again`() = runBlocking {
        var now = 0L
        val cache = PlexSectionCache<Int>(ttlMillis = 100) { now }
        var reads = 0
        assertFailsWith<IllegalStateException> { cache.get("s") { reads++; error("unreachable") } }
        assertEquals(7, cache.get("s") { reads++; 7 })
        assertEquals(7, cache.get("s") { reads++; 8 })
        now = 100
        assertEquals(9, cache.get("s") { reads++; 9 })
        assertEquals(3, reads)
    }
}
