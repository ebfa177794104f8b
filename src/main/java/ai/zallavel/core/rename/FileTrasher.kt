package ai.zallavel.core.rename

import java.io.File
import java.io.IOException

/**
 * Moves a file to the host's trash (the macOS Trash, the Windows Recycle Bin) instead of deleting
 * it, so a replaced or rejected release can still be recovered. The host app hands in the
 * platform's implementation.
 */
fun interface FileTrasher {
    /** Throws [IOException] when the file could not be moved to the trash; it then stays in place. */
    @Throws(IOException::class)
    fun trashItem(file: File)
}
