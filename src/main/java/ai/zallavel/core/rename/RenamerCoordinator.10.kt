package ai.zallavel.core.rename

import java.io.File

/**
 * Which batch rows can be retried.
 *
 * Only eligible rows that exist in [rows] and whose source has been captured are kept.
 *
 * @param rows every row of the batch.
 * @param captured sources that have been captured.
 * @param eligible candidate row indices.
 * @return the retryable row indices, in order.
 */
internal fun resolveRetryRows(rows: List<BeforeAfterItem>, captured: Set<File>, eligible: List<Int>): List<Int> {
    // The bounds check drops stale indices past the end of rows instead of throwing. Order and
    // duplicates from eligible are kept.
    return eligible.filter { it < rows.size && rows[it].beforeURL in captured }
}
