package ai.zallavel.core.arr

import java.time.Instant

/**
 * The paging rule for walking history back to a watermark, lifted out so its
 * edge cases are unit-testable without a network round trip.
 */
object ArrHistoryWindow {

    /** Rows requested per page. */
    const val pageSize: Int = 100

    /** Safety valve for the backward walk. */
    const val maximumPages: Int = 10

    /**
     * True when another page must be requested: there is a usable watermark the
     * fetched rows haven't reached yet, the latest page had rows, there are more
     * rows on the server (`rowsFetched < totalRecords`), and we haven't hit the cap.
     */
    fun needsAnotherPage(
        oldestFetched: Instant?,
        since: Instant?,
        pagesFetched: Int,
        received: Int,
        rowsFetched: Int,
        totalRecords: Int,
    ): Boolean {
        // A null watermark means no target to walk back to, so only the first page is used.
        val sinceValue = since ?: return false
        // A watermark at DISTANT_PAST never triggers paging.
        if (sinceValue == DISTANT_PAST) return false
        val oldest = oldestFetched ?: return false
        // Stop once the oldest row is at or before the watermark; equal counts as reached.
        if (!oldest.isAfter(sinceValue)) return false
        // An empty page means the server has nothing more, even if totalRecords claims otherwise.
        if (received <= 0) return false
        if (rowsFetched >= totalRecords) return false
        // Caps the walk at 10 pages of 100 rows, about 1000 rows, whatever totalRecords says.
        if (pagesFetched >= maximumPages) return false
        return true
    }

    /** Sentinel watermark: `0001-01-01T00:00:00Z`. */
    val DISTANT_PAST: Instant = Instant.parse("0001-01-01T00:00:00Z")
}
