package ai.zallavel.core.rename

import java.io.File

/**
 * Pairs a file with the engine's outcome for it: the match, or the error that stopped it.
 */
data class RenamerStreamItem(
    val url: File,
    val result: Result<RenamerResult>
)
