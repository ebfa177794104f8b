/*
 * Defines FolderTrasher, RenameHost and RenameDevice. RenameDevice builds a CoreStartup with
 * in-memory stores and a temporary data folder, hands in a FolderTrasher on dataFolder/Trash, and
 * uses one RenameHost as file revealer, import picker and pasteboard. Tests reach the renamer's
 * parts through core, then inspect the host's recorded lists or the Trash folder. close only
 * cancels the scope, so callers close the backend and delete folders themselves.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.startup.CorePlatform
import ai.zallavel.core.startup.CoreSettings
import ai.zallavel.core.startup.CoreStartup
import ai.zallavel.core.startup.MemoryKeyValueStore
import ai.zallavel.core.startup.NoLoginItem
import ai.zallavel.core.startup.SilentNotifier
import ai.zallavel.core.startup.TestSealer
import ai.zallavel.core.startup.onLoopback
import ai.zallavel.stubs.BackendStub
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A trash folder standing in for the host's trash. */
class FolderTrasher(val folder: File) : FileTrasher {
    override fun trashItem(file: File) {
        // Creating the folder on every call means it exists by the first time anything is trashed.
        folder.mkdirs()
        // A failed move raises an IOException instead of passing silently.
        if (!file.renameTo(File(folder, file.name))) throw java.io.IOException("could not trash ${file.name}")
    }
}

/** The host's file importer, file viewer and pasteboard, recording what the renamer asks of them. */
class RenameHost : ImportPicker, NSWorkspaceSeam, RenamePasteboard {
    /**
     * Returned as-is by pick. While it stays null, pick gives null.
     */
    var picks: List<File>? = null
    val revealed = ArrayList<File>()
    val copied = ArrayList<String>()
    override suspend fun pick(): List<File>? = picks
    /**
     * Every requested selection is appended, so repeated calls add up.
     */
    override fun activateFileViewerSelecting(fileURLs: List<File>) { revealed += fileURLs }
    override fun setString(string: String) { copied += string }
}

/** The library started through [CoreStartup] with the renamer's platform parts handed in. */
class RenameDevice(
    val backend: BackendStub,
    subtitleService: SubtitleServiceSeam? = null,
    val dataFolder: File = Files.createTempDirectory("rename-device").toFile(),
    val host: RenameHost = RenameHost(),
) : AutoCloseable {
    /**
     * getOrPut gives every part asking for the same store name one shared MemoryKeyValueStore.
     */
    val stores = ConcurrentHashMap<String, MemoryKeyValueStore>()
    val trash = FolderTrasher(File(dataFolder, "Trash"))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The settings set networkPollMillis to 20, so polling loops in the core come around quickly
     * during tests.
     */
    val core = CoreStartup(
        CorePlatform(
            stores = { stores.getOrPut(it) { MemoryKeyValueStore() } },
            sealer = TestSealer,
            notifier = SilentNotifier,
            loginItem = NoLoginItem,
            dataFolder = dataFolder,
            trasher = trash,
            subtitleService = subtitleService,
            fileRevealer = host,
            importPicker = host,
            pasteboard = host,
        ),
        CoreSettings(backendBaseUrl = backend.baseUrl, proxyKey = backend.proxyKey, appVersion = "test", networkPollMillis = 20).onLoopback(),
        scope,
    )

    /**
     * Cancels only the core's coroutines. The backend and the data folder are left for the caller
     * to close and delete.
     */
    override fun close() {
        scope.cancel()
    }
}
