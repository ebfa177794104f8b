package ai.zallavel.core.pipeline

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.tmdb.TMDBSearchResult
import kotlinx.coroutines.flow.Flow

/**
 * Curated-list source: the catalog of lists and, per list, its items,
 * loaded on demand.
 */
interface PipelineCuratedListStore {
    /** Lists that are pinned. */
    val pinnedLists: List<CuratedList>

    /** Non-pinned lists. */
    val lists: List<CuratedList>

    /** Items for [listID]; empty until [loadItems] has run. */
    fun items(listID: String): List<TMDBSearchResult>

    /** Whether [listID] has loaded items (possibly empty). */
    fun hasItems(listID: String): Boolean

    /** Human-readable failure for a single list's items fetch, or null. */
    fun itemsFailure(listID: String): String?

    /** Loads [listID]'s items. */
    suspend fun loadItems(listID: String)

    /** Human-readable failure for the catalog fetch, or null. */
    val loadFailure: String?

    /** Fetches the catalog of lists. */
    suspend fun load()

    /** True after at least one successful [load]. */
    val hasLoaded: Boolean

    /** True when the store serves demo content. */
    val isDemo: Boolean

    /** Emits whenever the store's contents change. */
    val changes: Flow<Unit>
}
