package ai.zallavel.core.rename

import java.time.Instant

/**
 * Write side of the download completion ledger: records that a placement
 * happened for a service, with an optional download id.
 */
interface DownloadCompletionLedgerSeam {
    /**
     * The default timestamp is evaluated per call; pass now explicitly for deterministic tests.
     */
    fun recordPlacement(service: String, downloadId: String?, now: Instant = Instant.now())
}
