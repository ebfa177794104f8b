package ai.zallavel.core.rename

import java.io.File

/**
 * Obtains access to a folder the person picks.
 *
 * Callers pass the panel's copy and get a folder back.
 */
interface FolderAccessPicker {

    /**
     * Presents a folder panel and returns the chosen folder, or `null` if the
     * person cancelled.
     *
     * @param message the one-line question the panel asks.
     * @param prompt the verb on the confirming button ("Choose").
     * @param directory the folder the panel opens at.
     */
    suspend fun chooseFolder(message: String, prompt: String, directory: File): File?
}
