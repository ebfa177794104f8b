package ai.zallavel.core.media.plex

/**
 * Pure query assembly for the Plex search flow. Touches no network.
 */
object PlexSectionSearch {
    /**
     * The numeric Plex `type` filter for a library type (movie=1, show=2, artist=8). Unknown types
     * return null, which omits the `type` param.
     */
    fun metadataType(libraryType: String): Int? = when (libraryType.lowercase()) {
        "movie" -> 1
        "show" -> 2
        "artist" -> 8
        else -> null
    }

    /**
     * The `query` / `type` query items for a title + library type: `query` first, then `type` only
     * when the library type maps to one. Returned as an ordered list so the `query` → `type` order
     * is fixed.
     */
    fun queryItems(title: String, libraryType: String): List<Pair<String, String>> {
        // The title goes in unencoded; escaping is left to whatever builds the URL from these
        // pairs.
        val items = mutableListOf<Pair<String, String>>("query" to title)
        // For library type "Show", this yields [query=title, type=2]; an unknown type such as
        // "photo" yields only the query item.
        metadataType(libraryType)?.let { items.add("type" to it.toString()) }
        return items
    }
}
