package ai.zallavel.core.arr

/**
 * Shared paging rules for Sonarr and Radarr queue reads: paging continues while the last page
 * returned rows, the cumulative count is below the reported total, and the page cap is not reached.
 */
object ArrQueuePaging {
    const val PAGE_SIZE = 200
    const val MAXIMUM_PAGES = 25

    /**
     * Returns the next page number, or null to stop. A page with no rows, a running count at or
     * above totalRecords, or 25 pages fetched (5000 rows at 200 each) each end the paging.
     */
    fun nextPage(pagesFetched: Int, rowsFetched: Int, received: Int, totalRecords: Int): Int? {
        if (received <= 0 || rowsFetched >= totalRecords || pagesFetched >= MAXIMUM_PAGES) {
            return null
        }
        return pagesFetched + 1
    }
}
