/*
 * Tests device-state blobs and the settings sync between SettingsStore and the server. Blobs are
 * stored whole per user, and another user's blob is refused with a 403. After start, a local edit
 * is pushed, and newer server values are pulled and applied, including an explicit null that
 * clears a value. A fresh device whose first sync is its own push still takes the account's
 * settings.
 */
package ai.zallavel.core.settings

import ai.zallavel.core.server.DeviceStateServerException
import ai.zallavel.core.startup.TestDevice
import ai.zallavel.stubs.BackendStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Device-state blobs and the settings sync over SettingsStore. */
class SettingsSyncTest {
    private val backend = BackendStub()
    private val device = TestDevice(backend)
    private val core get() = device.core

    @AfterTest
    fun close() {
        device.close()
        backend.close()
    }

    @Test
    fun `device-state blobs are stored whole per user`(): Unit = runBlocking {
        val userId = core.auth.ensureSignedIn().userId
        val state = JSONObject().put("placements", JSONObject().put("603", "/movies/The Matrix (1999)"))
        core.deviceState.saveUserDeviceState(userId, state)
        // The blob comes back whole, compared through its string form.
        assertEquals(state.toString(), core.deviceState.loadUserDeviceState(userId).toString())
        // Download coordination was never saved, so it loads as null.
        assertEquals(null, core.deviceState.loadDownloadCoordination(userId))
        // Loading another user's state fails with status 403.
        assertEquals(403, assertFailsWith<DeviceStateServerException> { core.deviceState.loadUserDeviceState("someone-else") }.statusCode)
    }

    @Test
    fun `a local edit is pushed and a newer server value is pulled`(): Unit = runBlocking {
        // After start, edits to SettingsStore are pushed to the server.
        core.start()
        val userId = core.identity.currentUserId
        core.settingsStore.notifyOnFailure = false
        // Pulls and checks every 20 ms for up to 3 seconds until the server's settings show
        // notifyOnFailure as false.
        withTimeout(3_000) {
            while (core.deviceState.loadUserSettings(userId)?.optJSONObject("settings")?.opt("notifyOnFailure") != false) {
                core.settingsSync.pull()
                delay(20)
            }
        }

        // Ten seconds past the local clock, so the server values are newer than the local edit.
        val later = System.currentTimeMillis() / 1000.0 + 10
        // Another device turns one setting off and clears the other.
        core.deviceState.saveUserSettings(userId, JSONObject().put("notifyOnSuccess", false).put("notifyOnFailure", JSONObject.NULL), later,
            JSONObject().put("notifyOnSuccess", later).put("notifyOnFailure", later))
        // After the pull, notifyOnSuccess is false, while the explicit null for notifyOnFailure
        // clears its synced value instead of setting it.
        core.settingsSync.pull()
        assertFalse(core.settingsStore.notifyOnSuccess)
        assertFalse(core.settingsStore.hasSyncedValue("notifyOnFailure"))
    }

    @Test
    fun `a fresh device whose first sync is a local edit still takes the account's settings`(): Unit = runBlocking {
        val userId = core.auth.ensureSignedIn().userId
        // The account's settings exist on the server before start, and this device has no local
        // values yet.
        core.deviceState.saveUserSettings(userId, JSONObject().put("notifyOnSuccess", false))
        core.start()
        core.settingsStore.notifyOnFailure = false
        // No pull is forced while waiting: the edit's own push is this device's first sync.
        withTimeout(5_000) {
            // Waits for up to 5 seconds without pulling, until the edit's own push reaches the
            // server.
            while (core.deviceState.loadUserSettings(userId)?.optJSONObject("settings")?.opt("notifyOnFailure") != false) delay(20)
        }
        // This pull must still apply the account's false for notifyOnSuccess, even though this
        // device's first sync was a push.
        core.settingsSync.pull()
        assertFalse(core.settingsStore.notifyOnSuccess)
    }
}
