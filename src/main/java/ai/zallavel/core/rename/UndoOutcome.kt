package ai.zallavel.core.rename

/**
 * Result of an undo: the records moved back and the failures encountered.
 * An undo is partial when some records moved and others failed.
 */
data class UndoOutcome(
    val moved: List<RenameRecord>,
    val failures: List<Exception>,
) {
    /**
     * False when nothing moved, even with failures, and false on a full success; both lists must
     * be non-empty.
     */
    val isPartial: Boolean get() = moved.isNotEmpty() && failures.isNotEmpty()
}
