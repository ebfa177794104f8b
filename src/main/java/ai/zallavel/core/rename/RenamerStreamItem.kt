package ai.zallavel.core.rename

import java.io.File

/**
 * Pairs a file with an untyped Result, so callers must cast the success value and handle failure
 * themselves.
 */
data class RenamerStreamItem(
    val url: File,
    val result: Result<Any>
)
