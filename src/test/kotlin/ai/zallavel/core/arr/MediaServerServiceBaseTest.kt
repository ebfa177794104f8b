/*
 * Exercises the shared media-server service layer against an in-process Radarr stub: connection
 * checks, API-key storage, quality profiles, root folders, tags, the download-client probe, TRaSH
 * guide syncing and the setup wizard. Each test opens a RadarrRig with use, so its stub and
 * service are closed when the block ends. Each test runs inside runBlocking because the service
 * calls suspend. The TRaSH test points the TrashGuides endpoints at a local guide stub and puts
 * them back in finally, because they are properties of the shared TrashGuides object and would
 * otherwise leak into later tests. Assertions check both what the service returns and the rows and
 * request log the stub recorded.
 */
package ai.zallavel.core.arr

import ai.zallavel.stubs.TrashGuidesStub
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class MediaServerServiceBaseTest {

    /** Connection test, API keys, profiles, root folders, tags, download-client probe. */
    @Test
    fun `connection test and shared settings`() = runBlocking<Unit> {
        RadarrRig().use { rig ->
            val s = rig.service
            val url = rig.stub.url
            // A correct key yields true, but a wrong key must surface as AuthenticationFailed
            // rather than a false return. Callers can therefore tell a bad key apart from a server
            // that answers as another app.
            assertTrue(s.testConnection(url, rig.stub.apiKey))
            assertFailsWith<IntegrationError.AuthenticationFailed> { s.testConnection(url, "wrong") }
            // A server answering as another app is not the one asked for.
            assertFalse(rig.core.sonarr.testConnection(url, rig.stub.apiKey))
            // Binding port 0 lets the OS pick a free port, and closing the socket at once leaves
            // that port with nothing listening. Connecting to it must produce ConnectionFailed.
            val closedPort = ServerSocket(0).use { it.localPort }
            assertFailsWith<IntegrationError.ConnectionFailed> { s.testConnection("http://127.0.0.1:$closedPort", "k") }

            assertEquals(listOf("HD-1080p"), s.fetchQualityProfiles(rig.connection).map { it.name })
            // The stub seeds one root folder at /movies. Asking for "/movies/" with a trailing
            // slash returns that seeded folder instead of creating another.
            assertEquals(rig.stub.rootFolders.rows.keys.single(), s.ensureRootFolder("/movies/", url, rig.connection.id).id)
            val films = s.ensureRootFolder("/films", url, rig.connection.id)
            // A second ensure for the same path returns the same id, so the list read next holds
            // exactly the seeded folder and one new one, in that order.
            assertEquals(films.id, s.ensureRootFolder("/films", url, rig.connection.id).id)
            assertEquals(listOf("/movies", "/films"), s.fetchRootFolders(rig.connection).map { it.path })

            // existingTagId only reads and returns null when the label is absent. getOrCreateTag
            // creates the tag on its first call, then returns the same tag for "Dubbed", so labels
            // compare without regard to case and one tag row remains.
            assertNull(s.existingTagId("dubbed", url, rig.connection.id))
            val tag = s.getOrCreateTag("dubbed", url, rig.connection.id)
            assertEquals(tag, s.getOrCreateTag("Dubbed", url, rig.connection.id))
            assertEquals(1, rig.stub.tags.rows.size)

            // The probe reports false while the stub's download client is valid, and true once
            // downloadClientValid is cleared.
            assertEquals(false, s.downloadClientIsUnusable(url, rig.stub.apiKey))
            rig.stub.downloadClientValid = false
            assertEquals(true, s.downloadClientIsUnusable(url, rig.stub.apiKey))

            // Keys are stored per connection id, and "other" is a slot separate from the rig's
            // connection. After deletion, getAPIKey throws MissingAPIKey instead of returning
            // anything.
            s.saveAPIKeyVerified("new-key", "other")
            assertEquals("new-key", s.getAPIKey("other"))
            s.deleteAPIKey("other")
            assertFailsWith<IntegrationError.MissingAPIKey> { s.getAPIKey("other") }
        }
    }

    /** TRaSH custom formats, quality sizes and block formats land in Radarr, once. */
    @Test
    fun `trash formats and sizes sync and merge`() = runBlocking<Unit> {
        // The three endpoints are saved before being redirected, so the finally block can restore
        // them even when an assertion fails midway.
        val saved = Triple(TrashGuides.BASE_URL, TrashGuides.GITHUB_API, TrashGuides.TREE_URL)
        TrashGuidesStub().use { trash ->
            RadarrRig().use { rig ->
                TrashGuides.BASE_URL = trash.rawBase
                TrashGuides.GITHUB_API = trash.apiBase
                TrashGuides.TREE_URL = trash.treeURL
                try {
                    // One custom format is served in the guide's own shape. It carries a trash_id,
                    // and its specification holds fields as an object rather than a list.
                    trash.put("radarr/cf/x265-hd.json", JSONObject()
                        .put("trash_id", "dc98083864ea246d05a42df0d05f81cc").put("name", "x265 (HD)")
                        .put("includeCustomFormatWhenRenaming", false)
                        .put("specifications", JSONArray().put(JSONObject().put("name", "x265")
                            .put("implementation", "ReleaseTitleSpecification").put("negate", false).put("required", true)
                            .put("fields", JSONObject().put("value", "[xh][ ._-]?265|\\bHEVC(\\b|\\d)")))))
                    // The guide sets Bluray-1080p to min 50.4, preferred 95 and max 100.
                    trash.put("radarr/quality-size/movie.json", JSONObject().put("qualities", JSONArray().put(
                        JSONObject().put("quality", "Bluray-1080p").put("min", 50.4).put("preferred", 95).put("max", 100))))
                    // The stub's matching quality definition starts at zero for all three sizes,
                    // so any value the sync applies shows up.
                    rig.stub.qualityDefinitions.put(JSONObject().put("id", 7).put("title", "Bluray-1080p")
                        .put("quality", JSONObject().put("name", "Bluray-1080p")).put("minSize", 0).put("preferredSize", 0).put("maxSize", 0))
                    val url = rig.stub.url
                    val id = rig.connection.id

                    // The first sync creates the format. trash_id is a guide-only key and is
                    // stripped before the format is posted.
                    assertTrue(rig.service.ensureTRaSHCustomFormats(url, id, "radarr"))
                    val format = rig.stub.customFormats.rows.values.single()
                    assertEquals("x265 (HD)", format.getString("name"))
                    assertFalse(format.has("trash_id"))
                    // The guide's fields object becomes the API's name/value list.
                    assertEquals("value", format.getJSONArray("specifications").getJSONObject(0)
                        .getJSONArray("fields").getJSONObject(0).getString("name"))

                    // A second sync merges into what is there: no duplicate, no rewrite.
                    assertTrue(rig.service.ensureTRaSHCustomFormats(url, id, "radarr"))
                    assertEquals(1, rig.stub.customFormats.rows.size)
                    assertEquals(0, rig.stub.requests.count { it.startsWith("PUT /api/v3/customformat") })
                    // A guide change updates the format in place.
                    trash.put("radarr/cf/x265-hd.json", JSONObject(trash.files.getValue("radarr/cf/x265-hd.json"))
                        .put("includeCustomFormatWhenRenaming", true))
                    assertTrue(rig.service.ensureTRaSHCustomFormats(url, id, "radarr"))
                    // Exactly one PUT follows the changed includeCustomFormatWhenRenaming flag,
                    // and the stored format now carries true.
                    assertEquals(1, rig.stub.requests.count { it.startsWith("PUT /api/v3/customformat") })
                    assertTrue(rig.stub.customFormats.rows.values.single().getBoolean("includeCustomFormatWhenRenaming"))

                    // Applying sizes copies the guide's min onto the Bluray-1080p definition, so
                    // minSize goes from 0 to 50.4.
                    assertTrue(rig.service.applyTRaSHQualitySizes(rig.connection))
                    assertEquals(50.4, rig.stub.qualityDefinitions.getJSONObject(0).getDouble("minSize"))

                    // ensureCustomFormats adds the Orgo block formats next to the TRaSH format
                    // that is already stored.
                    assertTrue(rig.service.ensureCustomFormats(rig.connection))
                    val names = rig.stub.customFormats.rows.values.map { it.getString("name") }.toSet()
                    assertTrue("Orgo: Block Executable Releases" in names)
                    // A blocked format is scored so low in the profile no release carrying it can pass.
                    val exeId = rig.stub.customFormats.rows.values.single { it.getString("name") == "Orgo: Block Executable Releases" }.getInt("id")
                    // The rig holds a single quality profile. Its formatItems pair each format id
                    // with a score, and the executable block format is found there by the id the
                    // stub assigned it.
                    val items = rig.stub.qualityProfiles.rows.values.single().getJSONArray("formatItems")
                    val score = (0 until items.length()).map { items.getJSONObject(it) }.single { it.getInt("format") == exeId }.getInt("score")
                    assertTrue(score <= -10000)
                } finally {
                    TrashGuides.BASE_URL = saved.first
                    TrashGuides.GITHUB_API = saved.second
                    TrashGuides.TREE_URL = saved.third
                }
            }
        }
    }

    /** The setup wizard reads options and returns the updated connection. */
    @Test
    fun `setup wizard picks profile and root folder`() = runBlocking<Unit> {
        RadarrRig().use { rig ->
            val wizard = TrashGuidesService()
            val options = wizard.fetchRadarrOptions(rig.connection, rig.stub.apiKey)
            // fetchRadarrOptions also publishes what it returns on availableOptions.
            assertEquals(options, wizard.availableOptions.value)
            wizard.createRadarrRootFolder(rig.connection, rig.stub.apiKey, "/library/movies")
            // Options are fetched again so that the folder created just above appears among the
            // root folders.
            val refreshed = wizard.fetchRadarrOptions(rig.connection, rig.stub.apiKey)
            val folder = refreshed.rootFolders.single { it.path == "/library/movies" }
            // The recommended configuration is kept except for the root folder, which is set to
            // the new folder's id. Applying it writes that folder's path, the single profile's id
            // and "released" into the returned connection.
            val configuration = wizard.getRecommendedRadarrConfiguration(refreshed).copy(selectedRootFolderId = folder.id)
            val updated = wizard.applyRadarrConfiguration(rig.connection, rig.stub.apiKey, configuration)
            assertEquals("/library/movies", updated.defaultRootPath)
            assertEquals(options.qualityProfiles.single().id, updated.defaultQualityProfileId)
            assertEquals("released", updated.defaultMinimumAvailability)
            // isApplying is false again once applyRadarrConfiguration has returned.
            assertFalse(wizard.isApplying.value)
        }
    }
}
