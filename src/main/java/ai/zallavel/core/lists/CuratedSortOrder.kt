/*
 * Sort direction with its raw string value; its label wording depends on the criterion, checking
 * title first, then release date, then a generic fallback.
 */
package ai.zallavel.core.lists

/** Sort direction. */
enum class CuratedSortOrder(val rawValue: String) {
    ASC("asc"), DESC("desc");

    /** Display label for this direction, worded per criterion. */
    fun label(sort: CuratedSort): String = when {
        sort == CuratedSort.TITLE && this == ASC -> "A to Z"
        sort == CuratedSort.TITLE -> "Z to A"
        sort == CuratedSort.RELEASE && this == DESC -> "Newest first"
        sort == CuratedSort.RELEASE -> "Oldest first"
        this == DESC -> "Highest first"
        else -> "Lowest first"
    }

    /**
     * An unknown or null raw string gives null.
     */
    companion object { fun fromRaw(raw: String?) = values().firstOrNull { it.rawValue == raw } }
}
