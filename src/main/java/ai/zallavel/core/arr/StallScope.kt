package ai.zallavel.core.arr

/**
 * How a caller decides whether removal is safe, as a pure boundary: a whole queue pinned at zero points at the client
 * or the network rather than at the releases.
 */
object StallScope {

    /**
     * The minimum transfers that must have been observed at zero in one pass to blame the client rather than a release.
     * With one candidate the rule cannot fire, so scoring is unchanged.
     */
    const val MINIMUM_ROWS_TO_BLAME_THE_CLIENT = 2

    /**
     * One pass's candidate reduced to what the caller keys and decides per: the client's download identity when it
     * supplied one ([downloadId], otherwise `null`), the row id, and whether the row's progress was read at zero.
     */
    data class Row(val downloadId: String?, val rowId: Int, val atZero: Boolean)

    /** What the pass observed, counted in transfers rather than rows. */
    data class Counts(val inFlight: Int, val atZero: Int)

    /**
     * Group rows into transfers. Every client download id is one transfer however many rows carry it; a row that names nothing
     * is its own one, keyed by its row id. A transfer counts as at-zero only when every row under it was.
     */
    fun distinctDownloads(rows: List<Row>): Counts {
        val downloads = linkedMapOf<String, Boolean>()
        for (row in rows) {
            // An empty download id is treated like a missing one, so such rows never merge with
            // each other under an empty key.
            val key = row.downloadId?.takeIf { it.isNotEmpty() } ?: "row-${row.rowId}"
            // The first row under a key starts from true, so the transfer stays at-zero only while
            // every row seen so far is at zero.
            downloads[key] = (downloads[key] ?: true) && row.atZero
        }
        /**
         * inFlight and atZero count transfers, so two rows sharing one id at zero give Counts(1,
         * 1), and isQueueWide will not fire.
         */
        return Counts(inFlight = downloads.size, atZero = downloads.values.count { it })
    }

    /**
     * Whether removal must hold this cycle because the reading covers the whole queue rather than one bad swarm. At least
     * [MINIMUM_ROWS_TO_BLAME_THE_CLIENT] transfers and every one of them at zero: partial progress anywhere means the client is
     * moving and per-shape scoring still tells those transfers apart.
     */
    fun isQueueWide(rowsInFlight: Int, rowsAtZero: Int): Boolean =
        rowsInFlight >= MINIMUM_ROWS_TO_BLAME_THE_CLIENT && rowsAtZero == rowsInFlight

    /** The footer line a held pass carries, naming what was decided rather than blaming the wrong party. */
    fun heldBackMessage(service: String, rowsAtZero: Int): String =
        "$service: all $rowsAtZero transfers in flight are at 0%, so nothing is being removed or blocklisted this cycle, " +
            "because that pattern is the client or the network, not the releases. Removal resumes as soon as one of them moves."
}
