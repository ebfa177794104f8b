package ai.zallavel.core.rename

import java.io.File

/**
 * Lets the user pick files to import.
 */
interface ImportPicker {
    /**
     * Null and an empty list are separate results of the picker.
     */
    suspend fun pick(): List<File>?
}
