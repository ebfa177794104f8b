/*
 * Exercises the curated lists client on the shared device from ServerTestBase. Lists are built by
 * filtering the backend's list catalogue, and creating one needs a paid plan set through setPlan.
 * Every change goes through the signed-in owner, and a household member may read a list but not
 * delete it.
 */
package ai.zallavel.core.server

import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.StubPlan
import ai.zallavel.stubs.listCatalogue
import ai.zallavel.stubs.setPlan
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** The curated lists client. */
class CuratedListServerClientTest : ServerTestBase() {
    private val client = device.core.curatedLists
    /**
     * The filter picks movies in genre 18, capped at 10 items.
     */
    private val dramaFilter = JSONObject().put("media_type", "movie").put("max_items", 10)
        .put("genres", JSONObject().put("include", JSONArray().put(18)))

    @Test
    fun `a list is made, refreshed, pinned and deleted`(): Unit = runBlocking {
        // A personal subscription plan allows lists to be created.
        backend.setPlan(userId, StubPlan(tier = "personal", source = "subscription"))
        // Only this entry has genre 18; the comedy below is filtered out, so the refresh reports
        // an item_count of 1.
        backend.listCatalogue() += JSONObject().put("tmdb_id", 1).put("title", "Drama").put("media_type", "movie")
            .put("genre_ids", JSONArray().put(18)).put("vote_average", 8.0)
        backend.listCatalogue() += JSONObject().put("tmdb_id", 2).put("title", "Comedy").put("media_type", "movie")
            .put("genre_ids", JSONArray().put(35)).put("vote_average", 7.0)

        // create answers with the new list's JSON, whose id identifies the list in every later
        // call.
        val id = client.create("Dramas", dramaFilter).getString("id")
        assertEquals(1, client.refresh(id).getInt("item_count"))
        assertEquals(listOf("Drama"), client.items(id).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("title") } })
        // savePins returns one object per id, each showing its pinned flag.
        assertTrue(client.savePins(listOf(id)).single().getBoolean("pinned"))
        client.update(id, "Good dramas", dramaFilter)
        // lists() returns a pair whose first part holds the list objects.
        assertEquals(listOf("Good dramas"), client.lists().first.map { it.getString("name") })

        client.delete(id)
        assertTrue(client.lists().first.isEmpty())
        // Items of a deleted list raise NotFound rather than returning an empty result.
        assertFailsWith<CuratedListException.NotFound> { client.items(id) }
    }

    @Test
    fun `lists need a paid plan, and only their maker may change them`(): Unit = runBlocking {
        // On the default plan, create is refused as Invalid.
        assertFailsWith<CuratedListException.Invalid> { client.create("Dramas", dramaFilter) }
        // A household plan with one member seat lets a second device join through an invite.
        backend.setPlan(userId, StubPlan(tier = "household", source = "subscription", includedMemberSeats = 1))
        val id = client.create("Dramas", dramaFilter).getString("id")
        TestDevice(backend).use { member ->
            member.core.auth.joinHousehold(device.core.account.createInvite("Sam").code)
            val memberLists = member.core.curatedLists
            assertEquals(listOf(id), memberLists.lists().first.map { it.getString("id") })
            // The member sees the owner's list by id but is refused deletion with NotYours.
            assertFailsWith<CuratedListException.NotYours> { memberLists.delete(id) }
        }
    }
}
