/*
 * Carries a list preview: its total result count, the items shown, and optional flags and counts
 * for sampled, capped, watched-hidden and scored-out titles.
 */
package ai.zallavel.core.lists

data class CuratedPreview(
    val totalResults: Int,
    val items: List<CuratedListItem>,
    val isSample: Boolean = false,
    val count: Int? = null,
    val matches: Int? = null,
    val totalCapped: Boolean = false,
    val watchedHidden: Int = 0,
    val scoredOut: Int = 0,
    val filter: CuratedListFilter? = null,
)
