/*
 * Resolves a free-text genre query to one entry of a fixed, hard-coded table and returns that
 * entry's display name, icon and genre IDs as a GenreSearchMatch. match normalizes the query,
 * scans the table in list order for an exact keyword match, and converts the integer IDs to
 * strings, passing a missing TV ID through as null. The table is read-only and lookups share no
 * mutable state, so calls need no particular order.
 */
package ai.zallavel.core.discover

/**
 * Maps genre alias names ("romcom", "rom com", "romantic comedy")
 * to TMDB discover genre IDs for movies and, where one exists, TV.
 */
object GenreAliasRegistry {

    /**
     * A null tvId means the entry has no TV filter, which reaches callers as a null tvGenreId.
     * Keywords must be stored lowercase, because match compares them with plain equality against a
     * lowercased query, so a keyword containing capitals could never match.
     */
    class Entry(
        val keywords: List<String>,
        val displayName: String,
        val movieId: Int,
        val tvId: Int?,
        val icon: String,
    )

    /**
     * The first matching entry wins, but no keyword appears in two entries, so list order doesn't
     * change any result. Several entries share IDs: Romance and Romantic Comedy both use 10749,
     * and Animation and Anime both use 16. So different words can lead to the same filter but show
     * a different name and icon.
     */
    val entries: List<Entry> = listOf(
        Entry(
            keywords = listOf("action"),
            displayName = "Action",
            movieId = 28,
            tvId = 10759,
            icon = "bolt.fill",
        ),
        Entry(
            keywords = listOf("comedy", "comedies"),
            displayName = "Comedy",
            movieId = 35,
            tvId = 35,
            icon = "face.smiling.fill",
        ),
        Entry(
            keywords = listOf("romcom", "rom com", "romantic comedy"),
            displayName = "Romantic Comedy",
            // Picks the Romance genre as the closest filter.
            movieId = 10749,
            tvId = null,
            icon = "heart.circle",
        ),
        Entry(
            keywords = listOf("drama"),
            displayName = "Drama",
            movieId = 18,
            tvId = 18,
            icon = "theatermasks.fill",
        ),
        Entry(
            keywords = listOf("horror", "scary"),
            displayName = "Horror",
            movieId = 27,
            tvId = null,
            icon = "eyes.inverse",
        ),
        Entry(
            keywords = listOf("sci-fi", "scifi", "science fiction"),
            displayName = "Sci-Fi",
            movieId = 878,
            tvId = 10765,
            icon = "sparkles",
        ),
        Entry(
            keywords = listOf("romance", "romantic"),
            displayName = "Romance",
            movieId = 10749,
            tvId = null,
            icon = "heart.fill",
        ),
        Entry(
            keywords = listOf("thriller", "thrillers"),
            displayName = "Thriller",
            movieId = 53,
            tvId = null,
            icon = "exclamationmark.triangle.fill",
        ),
        Entry(
            keywords = listOf("animation", "animated", "cartoon"),
            displayName = "Animation",
            movieId = 16,
            tvId = 16,
            icon = "pencil.and.outline",
        ),
        Entry(
            keywords = listOf("anime"),
            displayName = "Anime",
            // Uses Animation as the closest genre filter.
            movieId = 16,
            tvId = 16,
            icon = "circle.circle.fill",
        ),
        Entry(
            keywords = listOf("documentary", "documentaries", "docs"),
            displayName = "Documentary",
            movieId = 99,
            tvId = 99,
            icon = "doc.text.fill",
        ),
        Entry(
            keywords = listOf("fantasy"),
            displayName = "Fantasy",
            movieId = 14,
            tvId = 10765,
            icon = "wand.and.stars",
        ),
        Entry(
            keywords = listOf("crime"),
            displayName = "Crime",
            movieId = 80,
            tvId = 80,
            icon = "magnifyingglass",
        ),
        Entry(
            keywords = listOf("mystery"),
            displayName = "Mystery",
            movieId = 9648,
            tvId = 9648,
            icon = "questionmark.circle.fill",
        ),
        Entry(
            keywords = listOf("family"),
            displayName = "Family",
            movieId = 10751,
            tvId = 10751,
            icon = "figure.2.and.child.holdinghands",
        ),
        Entry(
            keywords = listOf("adventure"),
            displayName = "Adventure",
            movieId = 12,
            tvId = 10759,
            icon = "map.fill",
        ),
        Entry(
            keywords = listOf("war"),
            displayName = "War",
            movieId = 10752,
            tvId = 10768,
            icon = "shield.fill",
        ),
        Entry(
            keywords = listOf("western"),
            displayName = "Western",
            movieId = 37,
            tvId = 37,
            icon = "sun.dust.fill",
        ),
        Entry(
            keywords = listOf("music", "musical"),
            displayName = "Music",
            movieId = 10402,
            tvId = null,
            icon = "music.note",
        ),
        Entry(
            keywords = listOf("history", "historical"),
            displayName = "History",
            movieId = 36,
            tvId = null,
            icon = "book.fill",
        ),
    )

    /**
     * Returns the first alias whose keyword equals [query], or null
     * when none does. Match is case-insensitive and ignores leading
     * and trailing spaces.
     */
    fun match(query: String): GenreSearchMatch? {
        // trim(' ') strips only space characters, not tabs or newlines, and spaces inside the
        // query are kept. For example, "  Rom Com " becomes "rom com" and matches Romantic Comedy,
        // while "rom  com" with two inner spaces matches nothing.
        val lowered = query.lowercase().trim(' ')
        // An empty or all-space query returns null here without scanning the table. Since no
        // keyword is empty, the result would be null anyway.
        if (lowered.isEmpty()) return null
        // Matching compares whole keywords, not prefixes or substrings, so "comed" and "dramas"
        // find no entry.
        val entry = entries.firstOrNull { it.keywords.contains(lowered) } ?: return null
        // movieGenreId is always set, while tvGenreId is null for entries such as Horror or
        // History. For example, "scifi" gives movieGenreId "878" and tvGenreId "10765".
        return GenreSearchMatch(
            displayName = entry.displayName,
            movieGenreId = entry.movieId.toString(),
            tvGenreId = entry.tvId?.toString(),
            icon = entry.icon,
        )
    }
}
