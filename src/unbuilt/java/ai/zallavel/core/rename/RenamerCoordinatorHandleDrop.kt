package ai.zallavel.core.rename

import java.io.File

/**
 * Adds the dropped files to the coordinator; empty drops are ignored.
 */
private suspend fun handleDrop(
    files: List<File>,
    coordinator: RenamerCoordinator,
) {
    // An empty drop returns early, so the coordinator never gets an empty add.
    if (files.isEmpty()) return
    coordinator.add(files)
}
