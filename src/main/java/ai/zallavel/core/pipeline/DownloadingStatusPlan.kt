package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.ArrQueueItem
import ai.zallavel.core.arr.reportsMissingFiles
import java.util.UUID

/**
 * Що робити зі статусом локального watchlist після однієї синхронізації Sonarr/Radarr-черги.
 */
object DownloadingStatusPlan {

    /** Відкидає рядки черги, які повідомляють про відсутні файли. */
    fun <Row : ArrQueueItem> liveRows(rows: List<Row>): List<Row> =
        rows.filterNot { it.reportsMissingFiles }

    /** Ідентифікатори медіа мапляються окремим витяговим селектором конкретного Arr. */
    fun <Row> downloadingIds(rows: List<Row>, id: (Row) -> Int?): Set<Int> =
        rows.mapNotNull(id).toSet()

    /**
     * One watchlist entry checked against the queue; arrId is the Sonarr/Radarr media id.
     */
    data class Candidate(
        val id: UUID,
        val status: WatchlistStatus,
        val arrId: Int?,
        val isInPlex: Boolean,
    )

    data class Plan(
        val start: List<UUID> = emptyList(),
        val revert: List<UUID> = emptyList(),
    )

    /**
     * Чи може читання черги довести, що завантаження вже немає. Ні, коли клієнт завантаження
     * непридатний, черга ще осідає після збою або знімок неповний; також ні, коли рядки є,
     * але жодного id серед них не знайдено.
     */
    fun readCanProveAbsence(
        rows: Int,
        idsFound: Int,
        snapshotIsComplete: Boolean,
        downloadClientIsUnusable: Boolean?,
        queueIsSettlingAfterOutage: Boolean,
    ): Boolean = downloadClientIsUnusable != true &&
        !queueIsSettlingAfterOutage &&
        snapshotIsComplete &&
        (rows <= 0 || idsFound != 0)

    /**
     * Moves requested items whose arrId is in the queue to start, and downloading items whose
     * arrId is absent to revert, the latter only when queueIsComplete.
     */
    fun plan(
        candidates: List<Candidate>,
        downloadingArrIds: Set<Int>,
        queueIsComplete: Boolean,
    ): Plan {
        val start = mutableListOf<UUID>()
        val revert = mutableListOf<UUID>()
        for (candidate in candidates) {
            // A candidate without an arrId cannot be matched against the queue, so it is never
            // started or reverted.
            val arrId = candidate.arrId ?: continue
            val isDownloading = arrId in downloadingArrIds
            // Items already in Plex are not started even when the queue still lists them.
            if (candidate.status == WatchlistStatus.requested && isDownloading && !candidate.isInPlex) {
                start += candidate.id
            } else if (
                candidate.status == WatchlistStatus.downloading &&
                !isDownloading &&
                queueIsComplete
            ) {
                revert += candidate.id
            }
        }
        return Plan(start, revert)
    }
}
