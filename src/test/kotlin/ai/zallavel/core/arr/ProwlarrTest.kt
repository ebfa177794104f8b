/*
 * Checks the Prowlarr integration: connection on /api/v1, indexer management and the health
 * messages. It also checks ProwlarrAppLinkClient, which registers an *arr under Prowlarr's
 * Applications, and the core's ProwlarrAppLinker, which works from connections saved in
 * settingsStore. Rigs and stubs are nested in use blocks, so each server is closed when its block
 * ends.
 */
package ai.zallavel.core.arr

import ai.zallavel.stubs.SonarrStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ProwlarrTest {

    /** Connection on /api/v1, indexers from a schema, and the health text. */
    @Test
    fun `connection, indexers and health`() = runBlocking<Unit> {
        ProwlarrRig().use { rig ->
            val s = rig.service
            val url = rig.stub.url
            assertTrue(s.testConnection(url, rig.stub.apiKey))
            // Health depends on the indexers present. With none there is one message, with only a
            // disabled one the message changes, and once an enabled one exists the list is empty.
            assertEquals(listOf("No indexers configured in Prowlarr"), s.verifyIntegrationHealth(rig.connection))

            rig.stub.addIndexer("Off", enable = false)
            assertEquals(listOf("All Prowlarr indexers are disabled"), s.verifyIntegrationHealth(rig.connection))

            // The stub offers one schema. Renaming it and posting it adds an enabled indexer whose
            // stored row carries appProfileId 1.
            val schema = s.fetchIndexerSchemas(url, rig.connection.id).single().put("name", "Torznab One")
            s.addIndexer(schema, url, rig.connection.id)
            val added = s.fetchIndexers(url, rig.connection.id).single { it.name == "Torznab One" }
            assertEquals(true, added.enable)
            assertEquals(1, rig.stub.indexers.rows.values.single { it.optString("name") == "Torznab One" }.getInt("appProfileId"))
            assertEquals(emptyList(), s.verifyIntegrationHealth(rig.connection))
        }
    }

    /** An *arr is added to Prowlarr's Applications once, tested by Prowlarr itself. */
    @Test
    fun `application link is added once and checked`() = runBlocking<Unit> {
        ProwlarrRig().use { prowlarr ->
            RadarrRig().use { radarr ->
                SonarrStub().use { sonarr ->
                    val client = ProwlarrAppLinkClient(prowlarr.stub.url, prowlarr.stub.apiKey)
                    val target = ProwlarrAppLinkClient.Target("Radarr", radarr.stub.url, radarr.stub.apiKey)
                    // Linking the same target twice reports AlreadyLinked the second time and
                    // leaves a single application row.
                    assertEquals(ProwlarrAppLinkClient.Outcome.Linked, client.link(target))
                    val app = prowlarr.stub.applications.rows.values.single()
                    assertEquals("Radarr", app.getString("name"))
                    assertEquals(ProwlarrAppLinkClient.Outcome.AlreadyLinked, client.link(target))
                    assertEquals(1, prowlarr.stub.applications.rows.size)

                    // This target is given a wrong key, so the link comes back as Failed and no
                    // application row is added.
                    val refused = client.link(ProwlarrAppLinkClient.Target("Sonarr", sonarr.url, "not-the-key"))
                    assertIs<ProwlarrAppLinkClient.Outcome.Failed>(refused)
                    assertEquals(1, prowlarr.stub.applications.rows.size)
                }
            }
        }
    }

    /** Through the start: the linker reads the saved connections and links the connected *arrs. */
    @Test
    fun `the start's linker links the saved connections`() = runBlocking<Unit> {
        ProwlarrRig().use { rig ->
            RadarrRig().use { radarr ->
                val core = rig.core
                // The Radarr key lives in the start's store, where the linker reads it.
                core.radarr.saveAPIKey(radarr.stub.apiKey, radarr.connection.id)
                // The linker reads both connections as JSON from settingsStore, so each is
                // serialized with toJson before reconcile runs.
                core.settingsStore.radarrConnectionJson = radarr.connection.toJson().toString()
                core.settingsStore.prowlarrConnectionJson = rig.connection.toJson().toString()

                // reconcile links the saved Radarr and records its status under the name "Radarr".
                // The stored application's implementation is "Radarr".
                core.prowlarrLinker.reconcile()
                assertEquals(mapOf("Radarr" to ProwlarrAppLinker.Status.Linked), core.prowlarrLinker.statuses.value)
                assertEquals("Radarr", rig.stub.applications.rows.values.single().getString("implementation"))

                // With demo mode on, the next reconcile leaves the status map empty.
                core.settingsStore.isDemoMode = true
                core.prowlarrLinker.reconcile()
                assertEquals(emptyMap(), core.prowlarrLinker.statuses.value)
            }
        }
    }
}
