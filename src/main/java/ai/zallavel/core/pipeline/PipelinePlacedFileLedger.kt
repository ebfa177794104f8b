package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.PlacedFileLedgerSeam
import java.util.UUID

/**
 * What the pipeline needs from the local placed-file ledger beyond the rename-side
 * [PlacedFileLedgerSeam]: observe, clear, and correct the still-coming set, and the deadline
 * horizon per media type.
 */
interface PipelinePlacedFileLedger : PlacedFileLedgerSeam {

    /** Still-coming rows. */
    val pending: List<PlacedFile>
    fun resolve(itemId: UUID)
    fun forget(itemId: UUID)

    /** Updates an existing row in place. */
    fun update(entry: PlacedFile)

    fun deadlineCycles(mediaType: MediaType): Int
}
