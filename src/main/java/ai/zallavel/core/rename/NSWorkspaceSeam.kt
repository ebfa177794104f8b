/*
 * Interface for asking the system file viewer to select files.
 */
package ai.zallavel.core.rename

import java.io.File

interface NSWorkspaceSeam {
    /** `NSWorkspace.activateFileViewerSelecting(urls)`. */
    fun activateFileViewerSelecting(fileURLs: List<File>)
}
