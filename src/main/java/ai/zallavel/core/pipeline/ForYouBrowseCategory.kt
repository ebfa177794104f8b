package ai.zallavel.core.pipeline

import ai.zallavel.core.tmdb.TMDBSearchResult
import java.util.UUID

/**
 * A single browse-feed carousel, one of the ordered set of categories the
 * "For You" feed is built from:
 * - `title` / `icon`: the rail heading and its leading symbol.
 * - `items`: the page rendered as the rail's cards.
 * - `fetchSource`: which endpoint sourced this category's items.
 * - `id`: freshly minted unless one is passed in.
 */
data class ForYouBrowseCategory(
    val title: String,
    val icon: String,
    val items: List<TMDBSearchResult>,
    /** Which endpoint sourced [items]. Mutable so a later load can adopt the endpoint that produced the items. */
    var fetchSource: BrowseFetchSource? = null,
    val id: UUID = UUID.randomUUID(),
)
