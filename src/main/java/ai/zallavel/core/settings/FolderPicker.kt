package ai.zallavel.core.settings

/**
 * Platform-native "choose a folder" dialog.
 */
fun interface FolderPicker {
    /** Returns the absolute path of the user's chosen folder, or null if cancelled. */
    fun chooseFolder(prompt: String): String?

    /**
     * Multi-select variant. Default: single-select wrapped in a list (empty when cancelled
     * or when the chosen path is empty) — override for a native multi-select panel.
     */
    fun chooseFolders(prompt: String): List<String> = chooseFolder(prompt)?.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList()
}
