/*
 * Adapts the reconcile-renaming interface onto a rename processing service. The in-flight, unmark
 * and processed marks pass straight to the service, streaming goes to its engine, and applied
 * renames are tagged with the reconciler as their source.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.rename.RenameProcessingService
import ai.zallavel.core.rename.RenameSource
import ai.zallavel.core.rename.RenamerInputFile
import ai.zallavel.core.rename.RenamerResult
import ai.zallavel.core.rename.RenamerStreamItem
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Production [ReconcileRenamer], a thin pass-through to [RenameProcessingService] and its rename
 * engine.
 */
class ProcessingReconcileRenamer(
    private val processing: RenameProcessingService,
) : ReconcileRenamer {

    override fun markInFlight(url: File): Boolean = processing.markInFlight(url)
    override fun unmark(url: File) = processing.unmark(url)
    override fun markProcessed(url: File) = processing.markProcessed(url)
    override fun process(files: List<RenamerInputFile>): Flow<RenamerStreamItem> = processing.engine.process(files)
    override suspend fun handleWrongLanguage(result: RenamerResult, url: File): String? {
        // A null verdict means no language mismatch was found, so there is nothing to handle.
        val verdict = processing.checkLanguageMismatch(result) ?: return null
        // A verdict whose languages are all undetermined is also dropped rather than acted on.
        if (verdict.allUndetermined) return null
        return processing.handleLanguageMismatch(verdict, result, url).summary
    }
    /**
     * Returns the file's new location after the rename.
     */
    override suspend fun applyRename(result: RenamerResult): File =
        processing.applyRename(result, RenameSource.reconciler).newURL
}
