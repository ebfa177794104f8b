package ai.zallavel.core.arr

/**
 * A structural read of the entire download queue. A download is the unit of identity: one
 * download can back several queue rows sharing one download id, so questions about one of
 * those rows are questions about a download that serves all of them.
 *
 * @param isComplete false when the snapshot might miss rows (a truncated queue read). Sharing
 * is then assumed wherever a download id was seen, and the absence-based predicates
 * ([downloadHoldsNothing], [downloadIsUnimportable]) answer false unless the snapshot is complete.
 */
data class ArrQueueSnapshot<Item : ArrQueueItem>(
    val items: List<Item>,
    val isComplete: Boolean,
) {
    /**
     * True when the row's download serves other queue rows too.
     *
     * @return true when other queue rows share [with]'s download, or when the snapshot is
     * incomplete and [with] has a download id.
     */
    fun downloadIsShared(with: Item): Boolean {
        val id = with.downloadId
        if (id.isNullOrEmpty()) return false
        // An empty id returns false even here, because no sibling can be matched to it.
        if (!isComplete) return true // an unseen row may be a sibling — assume shared
        // Counts include the row itself, so more than one means at least one sibling; rows missing
        // from the list are never counted.
        return items.count { it.downloadId == id } > 1
    }

    /**
     * True when every row sharing [with]'s download (or [with] alone when it has no download id)
     * shows no meaningful progress ([hasNoMeaningfulProgress]) and has no import in flight
     * ([isImportInFlight]). Requires [isComplete].
     *
     * @return true only when the whole download holds nothing.
     */
    fun downloadHoldsNothing(with: Item): Boolean {
        if (!isComplete) return false // absence must not authorize a deletion
        val id = with.downloadId
        // A row without a download id is judged alone, so an empty id never groups unrelated rows
        // together.
        val siblings = if (id.isNullOrEmpty()) listOf(with) else items.filter { it.downloadId == id }
        // One sibling with progress or an import in flight is enough to make the whole download
        // answer false.
        return siblings.all { it.hasNoMeaningfulProgress && !it.isImportInFlight }
    }

    /**
     * True when every row sharing [with]'s download (or [with] alone when it has no download id)
     * reports unimportable content ([reportsUnimportableContent]) and has no import in flight
     * ([isImportInFlight]). Requires [isComplete] for the same reason [downloadHoldsNothing] does.
     *
     * @return true only when the whole download is reported unimportable.
     */
    fun downloadIsUnimportable(with: Item): Boolean {
        if (!isComplete) return false // absence must not authorize a deletion
        val id = with.downloadId
        val siblings = if (id.isNullOrEmpty()) listOf(with) else items.filter { it.downloadId == id }
        // Same grouping as downloadHoldsNothing; every sibling must report unimportable content,
        // not just this row.
        return siblings.all { it.reportsUnimportableContent && !it.isImportInFlight }
    }

    /**
     * The download ids that serve more than one queue row. When [isComplete] is false every
     * download id seen is reported, since an unseen row may share any of them.
     */
    val sharedDownloadIds: Set<String>
        get() {
            val counts = HashMap<String, Int>()
            for (item in items) {
                val id = item.downloadId
                if (!id.isNullOrEmpty()) counts[id] = (counts[id] ?: 0) + 1
            }
            // Returns ids seen once as well, which matches downloadIsShared returning true for any
            // id when incomplete.
            if (!isComplete) return counts.keys.toSet()
            // Example: ids a, a, b in a complete snapshot give {a}; incomplete gives {a, b}.
            return counts.filterValues { it > 1 }.keys
        }
}
