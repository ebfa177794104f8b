/*
 * Tests curated lists end to end on a started TmdbDevice. The store creates, refreshes, pins and
 * deletes lists. The editor previews a filter while it is edited. The lookup turns typed text into
 * ids and ids back into names. Each test builds a fresh device on a paid plan with three catalogue
 * rows, so results depend only on those rows. The editor and pin-order updates settle
 * asynchronously, so those checks poll with until rather than asserting at once.
 */
package ai.zallavel.core.lists

import ai.zallavel.core.tmdb.Catalogue
import ai.zallavel.core.tmdb.TmdbDevice
import ai.zallavel.stubs.StubPlan
import ai.zallavel.stubs.listCatalogue
import ai.zallavel.stubs.setPlan
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class CuratedListsTest {
    /** A started device on a paid plan, with three titles a list can select. */
    private suspend fun device(): TmdbDevice {
        // The plan is set for the session's user, which start must already have created; otherwise
        // the non-null assertion throws.
        val d = TmdbDevice().start()
        d.backend.setPlan(d.core.session!!.userId, StubPlan(tier = "personal"))
        // Every row has the year 2000, so filters can only tell the rows apart by media type,
        // genres and vote.
        fun row(id: Int, title: String, type: String, genres: List<Int>, vote: Double) = JSONObject().put("tmdb_id", id).put("title", title)
            .put("media_type", type).put("genre_ids", JSONArray(genres)).put("vote_average", vote).put("year", 2000)
        d.backend.listCatalogue().addAll(listOf(
            row(Catalogue.HEAT, "Heat", "movie", listOf(80, 18), 7.9),
            row(Catalogue.AMELIE, "Amélie", "movie", listOf(35, 18), 7.8),
            row(Catalogue.SEVERANCE, "Severance", "tv", listOf(18), 8.4),
        ))
        return d
    }

    /**
     * Polls every 10 ms and fails the test with a timeout if the check is still false after 3
     * seconds.
     */
    private suspend fun until(check: () -> Boolean) = withTimeout(3_000) { while (!check()) delay(10) }

    @Test
    fun `store creates, refreshes, loads items and pins lists`(): Unit = runBlocking {
        device().use { d ->
            val store = d.core.curatedListStore
            // Genre 18 on movies matches Heat and Amélie. Severance also carries 18 but is tv, so
            // it is left out.
            val list = store.create("Dramas", CuratedListFilter(CuratedMediaType.MOVIE, genres = CuratedIDFilter(listOf(18))))
            store.refresh(list)
            // The assertion fixes the order as Heat, then Amélie.
            assertEquals(listOf("Heat", "Amélie"), store.items(list.id).map { it.title })
            // A second refresh compares with the items the first one stored.
            assertEquals(0 to 0, store.refresh(list).let { it.lastAdded to it.lastRemoved })
            // Reporting a verified state with import list id 7 returns the list with that id on
            // its arrStatus.
            assertEquals(7, store.reportArrStatus(list, CuratedListArrStatus.State.VERIFIED, 7, null).arrStatus?.importListId)
            // After load the list is still the only one, and hasLoaded is set.
            store.load()
            assertEquals(listOf("Dramas"), store.lists.map { it.name })
            assertTrue(store.hasLoaded)
            // Unpinning and then pinning again must leave the list at pin order 0, checked only
            // once the fetched state has caught up.
            store.setPinned(list.id, false)
            store.setPinned(list.id, true)
            until { store.state.value.fetchedLists.single().pinOrder == 0 }
            assertEquals(listOf(list.id), store.pinnedIds)
            // After delete, the store's lists are empty.
            store.delete(list)
            assertTrue(store.lists.isEmpty())
        }
    }

    @Test
    fun `editor previews the filter and saves a new list`(): Unit = runBlocking {
        device().use { d ->
            val editor = CuratedListEditor(null, CuratedMediaType.MOVIE, d.core.curatedListStore, d.core.curatedLookup, d.scope)
            editor.name = "Crime"
            // Genre 80 matches only Heat among the three rows.
            editor.update { it.copy(genres = CuratedIDFilter(listOf(80))) }
            // The preview arrives in the background after update, so the test waits for it.
            until { editor.state.value.preview != null }
            assertEquals(1, editor.state.value.preview?.totalResults)
            assertEquals(listOf("Heat"), editor.state.value.preview?.items?.map { it.title })
            var saved: CuratedList? = null
            // save hands the stored list to its callback, and the callback's result is awaited
            // below.
            editor.save { saved = it }
            until { saved != null }
            assertEquals("Crime", d.core.curatedListStore.lists.single().name)
        }
    }

    @Test
    fun `a refused filter lands under its row instead of as a preview failure`(): Unit = runBlocking {
        device().use { d ->
            val editor = CuratedListEditor(null, CuratedMediaType.MOVIE, d.core.curatedListStore, d.core.curatedLookup, d.scope)
            editor.name = "Odd"
            // A rating range whose minimum, 8.0, is above its maximum, 5.0.
            editor.update { it.copy(rating = CuratedRatingRange(8.0, 5.0)) }
            // Waits until loading has ended and an error is present, so the null previewFailure
            // below is checked after the refusal has landed.
            until { !editor.state.value.isPreviewLoading && editor.state.value.errors.isNotEmpty() }
            assertNotNull(editor.error(CuratedEditorTarget.Filter(CuratedFilterKind.RATING)))
            assertNull(editor.state.value.previewFailure)
            // While the field error stands, the editor cannot save.
            assertTrue(!editor.canSave)
        }
    }

    @Test
    fun `lookup resolves pasted keywords, searches and names chip ids`(): Unit = runBlocking {
        device().use { d ->
            val lookup = d.core.curatedLookup
            // Pasted text with two comma-separated terms. The test expects an exact match for
            // "space" and only options for the partial "dyst".
            val found = lookup.lookupKeywords("space, dyst")
            assertEquals(9882, found.first { it.term == "space" }.match?.id)
            assertEquals(listOf(4565), found.first { it.term == "dyst" }.options.map { it.id })
            // Companies and networks are each searched by prefix text.
            assertEquals(listOf("A24"), lookup.search(CuratedFilterKind.COMPANIES, "a2").map { it.name })
            assertEquals(listOf("HBO"), lookup.search(CuratedFilterKind.NETWORKS, "hb").map { it.name })
            // Names for this filter's ids are resolved first, and the name() calls below are made
            // after that step.
            lookup.resolveNames(CuratedListFilter(CuratedMediaType.MOVIE, genres = CuratedIDFilter(listOf(80)), keywords = CuratedIDFilter(listOf(4565))))
            assertEquals("Crime", lookup.name(CuratedFilterKind.GENRES, 80))
            assertEquals("dystopia", lookup.name(CuratedFilterKind.KEYWORDS, 4565))
        }
    }
}
