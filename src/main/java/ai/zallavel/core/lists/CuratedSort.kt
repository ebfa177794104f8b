package ai.zallavel.core.lists

/**
 * Sort criterion for curated lists; the per-media [allowed] set gives the criteria that apply.
 */
enum class CuratedSort(val rawValue: String) {
    POPULARITY("popularity"), RATING("rating"), VOTES("votes"),
    RELEASE("release"), REVENUE("revenue"), TITLE("title");

    val label: String get() = when (this) {
        POPULARITY -> "Popularity"; RATING -> "Rating"; VOTES -> "Number of votes"
        RELEASE -> "Release date"; REVENUE -> "Box office"; TITLE -> "Title"
    }

    /**
     * Title defaults to A to Z; every other criterion defaults to highest or newest first.
     */
    val defaultOrder: CuratedSortOrder get() = if (this == TITLE) CuratedSortOrder.ASC else CuratedSortOrder.DESC

    companion object {
        /**
         * Returns null for an unknown or null raw value, so callers pick the fallback.
         */
        fun fromRaw(raw: String?) = values().firstOrNull { it.rawValue == raw }

        /** Criteria available for [media]; revenue applies to movies only. */
        fun allowed(media: CuratedMediaType): List<CuratedSort> =
            values().filter { media == CuratedMediaType.MOVIE || it != REVENUE }
    }
}
