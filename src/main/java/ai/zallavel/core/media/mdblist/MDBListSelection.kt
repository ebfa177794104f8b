/*
 * Picks which list ids to sync, using every id when none are selected.
 */
package ai.zallavel.core.media.mdblist

object MDBListSelection {

    fun listsToSync(selected: List<Int>, all: List<Int>): List<Int> = selected.ifEmpty { all }

    /**
     * True once any removal happened, or when there are no lists to sync at all.
     */
    fun removalIsDone(removedCount: Int, listsToSync: List<Int>): Boolean =
        removedCount > 0 || listsToSync.isEmpty()
}
