package ai.zallavel.core.arr

import ai.zallavel.core.rename.RenamerInputFile
import ai.zallavel.core.rename.RenamerResult
import ai.zallavel.core.rename.RenamerStreamItem
import kotlinx.coroutines.flow.Flow
import java.io.File

/**
 * The renamer surface the reconcile worker drives. The interface decouples
 * the reconcile flow from the concrete rename engine.
 */
interface ReconcileRenamer {

    /**
     * Streams per-file results for [files].
     */
    fun process(files: List<RenamerInputFile>): Flow<RenamerStreamItem>

    /**
     * Marks [url] as in flight. Returns `true` if it was not already in
     * flight (and is now marked), `false` if it already was.
     */
    fun markInFlight(url: File): Boolean

    /**
     * Removes the in-flight mark for [url].
     */
    fun unmark(url: File)

    /**
     * Records [url] as processed.
     */
    fun markProcessed(url: File)

    /**
     * Handles a wrong-language rejection for [url]; returns a diagnostic
     * message, or null.
     */
    suspend fun handleWrongLanguage(result: RenamerResult, url: File): String?

    /**
     * Applies the rename described by [result] and returns the final path;
     * a rename that cannot be applied throws.
     */
    suspend fun applyRename(result: RenamerResult): File
}
