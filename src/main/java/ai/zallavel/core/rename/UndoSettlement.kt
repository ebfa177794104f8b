package ai.zallavel.core.rename

object UndoSettlement {
    data class Split(val moved: List<RenameRecord>, val unmoved: List<RenameRecord>)

    /**
     * Split a [batch] into the records whose ids appear in [moved] and those
     * whose ids do not ([Split.unmoved]).
     */
    fun split(batch: List<RenameRecord>, moved: List<RenameRecord>): Split {
        /**
         * Records are matched by id rather than by equality, so a moved record with other fields
         * changed still counts as moved.
         */
        val movedIds = moved.map { it.id }.toSet()
        /**
         * Batch order is kept in both lists, and every batch record lands in exactly one of them.
         */
        return Split(
            moved = batch.filter { it.id in movedIds },
            unmoved = batch.filterNot { it.id in movedIds },
        )
    }
}
