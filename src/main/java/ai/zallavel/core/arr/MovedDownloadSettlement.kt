package ai.zallavel.core.arr

/**
 * When a grab's files have left its download client, decide whether the queue row may be
 * settled -- which untracks the title on the *arr so it stops searching.
 *
 * A row reporting missing files looks the same whether the finished files were moved, were never
 * downloaded, or were deleted. So the row alone is never enough: settling also needs evidence that
 * the title finished before its files went, that no *arr import is still running, that *arr no
 * longer wants the title and that the media server has it.
 */
object MovedDownloadSettlement {

    /**
     * Whether [row] itself shows the download finished: *arr has imported it or is importing it,
     * the client reports it completed, or nothing of a non-empty download is left to fetch.
     * A row reporting missing files never counts.
     */
    fun provesCompletion(row: ArrQueueItem): Boolean {
        if (row.reportsMissingFiles) return false
        // Matching is case-insensitive, so "ImportPending" and "importpending" both prove
        // completion.
        when (row.trackedDownloadState?.lowercase()) {
            "imported", "importing", "importpending" -> return true
        }
        if (row.status?.lowercase() == "completed") return true
        // A missing or zero size proves nothing, because a left size of 0 on an empty or unsized
        // download would otherwise look finished.
        val size = row.size ?: return false
        if (size <= 0.0) return false
        val left = row.sizeleft ?: return false
        return left <= 0.0
    }

    sealed class Verdict {
        /** Safe to settle: removing the row now will untrack the title. */
        object Settle : Verdict()

        /** Do nothing this cycle. Someone else owns the bytes, or we have not seen enough. */
        data class Leave(val reason: String) : Verdict()
    }

    /**
     * What has to be true of a title before its row may be settled.
     *
     * [completedBeforeMove] is supplied by the caller because it is not a function of the row: it is
     * whether we can prove the title had finished downloading before its files went.
     */
    data class Evidence(
        /** The title is known to have finished, and that was observed before its files left the client. */
        val completedBeforeMove: Boolean,
        /** Whether the client answered a direct probe of this row. Null when unknown. */
        val clientReachable: Boolean?,
        /** Whether *arr still wants the title. Null when unknown. */
        val stillWanted: Boolean?,
        /** Whether the media server has the title in its library. */
        val inLibrary: Boolean,
    )

    /**
     * Resolve [stillWanted] from the library as *arr reports it, never from the queue row.
     *
     * A title that has a file, or that *arr does not monitor, is not wanted. A monitored title
     * without a file is still wanted. Anything else is unknown.
     */
    fun stillWanted(monitored: Boolean?, hasFile: Boolean?): Boolean? = when {
        /**
         * A file on disk wins over monitoring, so hasFile true with monitored null still resolves
         * to not wanted.
         */
        hasFile == true -> false
        monitored == false -> false
        /**
         * Monitored true with hasFile null stays unknown, which verdict then treats as still
         * wanted.
         */
        monitored == true && hasFile == false -> true
        else -> null
    }

    fun verdict(row: ArrQueueItem, e: Evidence): Verdict = when {
        // Checks run in this order and the first failing one supplies the reason, so a row that
        // fails several checks always reports the earliest.
        !row.reportsMissingFiles ->
            Verdict.Leave("the client still has its files")

        // Checked before the evidence, so an import in flight is left even if every other
        // condition would allow settling.
        row.isImportInFlight ->
            Verdict.Leave("*arr is importing it")

        !e.completedBeforeMove ->
            // Fail toward inaction: without proof the title finished, keep it tracked.
            Verdict.Leave("it was never seen finished before its files went")

        e.clientReachable != true ->
            // An unknown probe result is treated like a failed one.
            Verdict.Leave("its client did not answer *arr's probe")

        e.stillWanted != false ->
            // Unknown counts as still wanted.
            Verdict.Leave("*arr still wants this title, so untracking it would start a new search")

        !e.inLibrary ->
            Verdict.Leave("the media server does not have it")

        else -> Verdict.Settle
    }

    /**
     * One downloadId can carry several rows: a season pack, or several movies riding one torrent. Some
     * of those titles may be settleable while another still needs the same files.
     *
     * The verdict is kept per row, but a row on a shared download is only settled once every row on
     * that download is. Rows without a downloadId are never treated as shared.
     */
    fun <Row : ArrQueueItem> verdicts(
        rows: List<Row>,
        evidence: (Row) -> Evidence,
    ): List<RowVerdict<Row>> {
        val byRow = rows.map { it to verdict(it, evidence(it)) }
        // Groups every row's own verdict by downloadId, so a pack of three rows yields a list of
        // three verdicts under one key.
        val notYetSettled = byRow
            .groupBy({ it.first.downloadId?.uppercase() }, { it.second })

        return byRow.map { (row, v) ->
            val group = row.downloadId?.uppercase()?.let { notYetSettled[it] }.orEmpty()
            val shared = group.size > 1

            val resolved = when {
                !shared -> v
                // One title is waiting on more of the torrent, so the torrent is not spent.
                v == Verdict.Settle && group.any { it !is Verdict.Settle } ->
                    Verdict.Leave("another title on the same torrent is not settled yet")
                else -> v
            }
            // Shared is reported even when the verdict is unchanged, so callers can tell a pack
            // row from a lone one.
            RowVerdict(row, resolved, shared)
        }
    }

    data class RowVerdict<Row>(val row: Row, val verdict: Verdict, val shared: Boolean)
}
