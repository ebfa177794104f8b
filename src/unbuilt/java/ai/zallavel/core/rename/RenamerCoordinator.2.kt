package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale

class RenamerCoordinator(
    private val settings: SettingsStore,
    private val importPicker: ImportPicker,
    private val scope: CoroutineScope,
    private val mediaFileExtensions: Set<String>,
) {
    val isShowingFileImporter = MutableStateFlow(false)
    val isExpandingFolders = MutableStateFlow(false)
    val expandedFileCount = MutableStateFlow(0)
    val isDragTargeted = MutableStateFlow(false)

    fun importFiles() {
        isShowingFileImporter.value = true
        scope.launch {
            val urls = try {
                importPicker.pick()
            } finally {
                // Cleared in finally so the importer flag resets even when pick() throws or the
                // coroutine is cancelled.
                isShowingFileImporter.value = false
            }
            // A null or empty pick means the user cancelled; nothing is expanded or processed.
            if (urls.isNullOrEmpty()) return@launch
            add(urls)
        }
    }

    fun handleDrop(files: List<File>): Boolean {
        isDragTargeted.value = false
        scope.launch {
            add(files)
        }
        // Always reports the drop as accepted; the work runs asynchronously, so failures surface
        // only in the log.
        return true
    }

    private suspend fun expand(urls: List<File>): List<RenamerInputFile> {
        val allMediaFiles = mutableListOf<RenamerInputFile>()
        for (url in urls) {
            if (url.exists()) {
                // Remember access to the folder itself, or to the folder containing a single file
                val folderToBookmark = if (url.isDirectory) url else url.absoluteFile.parentFile ?: url
                CoordinatorFolderAccess.addGrantedFolder(settings, folderToBookmark)
            }
            if (url.exists()) {
                if (url.isDirectory) {
                    if (!url.canRead()) {
                        AppLogger.warning("Could not create file enumerator for folder: ${url.path}")
                        continue
                    }
                    // Walk the folder, skipping hidden entries below the root
                    val fileURLs = url.walkTopDown()
                        .onEnter { it == url || !it.isHidden }
                        .filter { it != url && !it.isHidden }
                    for (fileURL : File in fileURLs) {
                        try {
                            if (fileURL.isFile) {
                                val ext = fileURL.extension.lowercase(Locale.ROOT)
                                if (mediaFileExtensions.contains(ext)) {
                                    allMediaFiles.add(RenamerInputFile(fileURL, url))
                                    // Updated per match so observers can show progress while a
                                    // large folder is still being walked.
                                    expandedFileCount.value = allMediaFiles.size
                                }
                            }
                        } catch (_: SecurityException) {
                            AppLogger.warning("Could not read attributes for file: ${fileURL.path}")
                        }
                    }
                } else {
                    val ext = url.extension.lowercase(Locale.ROOT)
                    if (mediaFileExtensions.contains(ext)) {
                        // A single file is its own root, unlike files found in a folder, whose
                        // root is the dropped folder.
                        allMediaFiles.add(RenamerInputFile(url, url))
                    }
                }
            } else {
                AppLogger.warning("Could not access item at path: ${url.path}. Please verify permissions.")
            }
        }
        return allMediaFiles
    }

    suspend fun add(urls: List<File>) {
        // The counter is reset before each expansion, so it reflects only the current batch.
        isExpandingFolders.value = true
        expandedFileCount.value = 0
        val expanded = expand(urls)
        // Not reset in a finally, so an exception from expand leaves this flag true.
        isExpandingFolders.value = false
        process(expanded)
    }

}
