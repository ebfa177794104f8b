package ai.zallavel.core.lists

/** Which side a chip sits on — from whether it excludes. */
class CuratedChipGroups(chips: List<CuratedFilterChip>) {
    /**
     * Each chip lands in exactly one of the two lists, keeping its original order.
     */
    val included: List<CuratedFilterChip> = chips.filterNot { it.isExcluded }
    val excluded: List<CuratedFilterChip> = chips.filter { it.isExcluded }

    /** The headings appear only once there is an exclusion. */
    val showsHeadings: Boolean get() = excluded.isNotEmpty()

    enum class Side(val rawValue: String) {
        INCLUDED("included"),
        EXCLUDED("excluded"),
        ;

        // Only EXCLUDED gets "Excludes"; any other side reads "Includes".
        val heading: String get() = if (this == INCLUDED) "Includes" else "Excludes"
    }

    /** The non-empty sides, included first. */
    val sides: List<Pair<Side, List<CuratedFilterChip>>>
        get() = listOf(Side.INCLUDED to included, Side.EXCLUDED to excluded).filter { it.second.isNotEmpty() }

    companion object {
        /** Rows longer than this fold; folded rows show [SHOWN_WHEN_FOLDED] chips. */
        const val FOLDS_ABOVE = 8
        const val SHOWN_WHEN_FOLDED = 6

        /** What to show, and how many are hidden behind the toggle. */
        fun shown(chips: List<CuratedFilterChip>, unfolded: Boolean): Pair<List<CuratedFilterChip>, Int> =
            if (unfolded || chips.size <= FOLDS_ABOVE) chips to 0
            else chips.take(SHOWN_WHEN_FOLDED) to (chips.size - SHOWN_WHEN_FOLDED)

        /** The key of one fold, built from the kind and the side. */
        fun foldKey(kind: CuratedFilterKind, side: Side): String = "${kind.rawValue}-${side.rawValue}"
    }
}
