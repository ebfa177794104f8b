/*
 * Checks PlexSectionIndex.ratingKeysByTmdbId on hand-built item maps, each holding a ratingKey and
 * a Guid list of id entries.
 */
package ai.zallavel.core.media.plex

import kotlin.test.Test
import kotlin.test.assertEquals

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
        // 949 keeps key "1", the first one seen. The item with a null key and the one whose TMDB
        // id is not a number are skipped, so 348 maps to "4".
        assertEquals(mapOf(949 to "1", 348 to "4"), index)
    }
}
