package ai.zallavel.core.lists

/**
 * Preview states for the list editor, selected by a page string: `new` opens a new list,
 * `edit-<raw value>` opens the matching state.
 */
enum class CuratedEditorPreviewState {
    NEW, FILLED, GENRES, AUTOCOMPLETE, NUMBERS, DATES, ADDFILTER, ERROR,
    ALLTITLES, ALLGENRES, FULLLIST, NOARR, LONGFILTERS, NETWORKS,
    NETWORKSEARCH, TAGS, SCORES, PASTE, RECENT,
    ROTTENTOMATOES, METACRITIC, ROGEREBERT, VOTES, VOTESRAISED;

    /**
     * Lowercased enum name, so `edit-votesraised` selects VOTESRAISED; renaming a constant changes
     * its page string.
     */
    val rawValue: String get() = name.lowercase()

    /** States that start from a new list. */
    val opensNewList: Boolean get() = this in setOf(
        NEW, ALLTITLES, ALLGENRES, LONGFILTERS, NETWORKS, NETWORKSEARCH, TAGS,
        SCORES, PASTE, RECENT,
        ROTTENTOMATOES, METACRITIC, ROGEREBERT, VOTES,
    )

    /// The filter each state opens, or null when none is opened.
    val openKind: CuratedFilterKind? get() = when (this) {
        // FILLED, ADDFILTER, FULLLIST, NOARR and LONGFILTERS open no filter and fall to null.
        GENRES, ALLGENRES, TAGS -> CuratedFilterKind.GENRES
        AUTOCOMPLETE -> CuratedFilterKind.CAST
        NUMBERS, ERROR -> CuratedFilterKind.RATING
        DATES, RECENT -> CuratedFilterKind.RELEASED
        NETWORKS, NETWORKSEARCH -> CuratedFilterKind.NETWORKS
        SCORES -> CuratedFilterKind.IMDB
        ROTTENTOMATOES -> CuratedFilterKind.ROTTEN_TOMATOES
        METACRITIC -> CuratedFilterKind.METACRITIC
        ROGEREBERT -> CuratedFilterKind.ROGER_EBERT
        VOTES, VOTESRAISED -> CuratedFilterKind.VOTES
        PASTE -> CuratedFilterKind.KEYWORDS
        else -> null
    }

    /**
     * Canned inputs the preview states feed into their filters; ERROR_MESSAGE matches a rewrite in
     * CuratedEditorTarget.plainMessage.
     */
    companion object {
        const val AUTOCOMPLETE_QUERY = "Christopher"
        const val NETWORK_QUERY = "PBS Kids"
        const val PASTE_QUERY = "superheroes, time travel, zombie's, alien (mcu)"
        const val ERROR_MESSAGE = "rating.min is above rating.max"

        /// Decodes `new` or `edit-<raw value>`; the state set stays derived from the enum.
        fun of(page: String?): CuratedEditorPreviewState? {
            if (page == null) return null
            if (page == "new") return NEW
            // Any other page string, including a bare `edit-` or unknown suffix, yields null
            // rather than a default state.
            if (!page.startsWith("edit-")) return null
            // `edit-new` also resolves to NEW, since NEW's raw value is `new`.
            return entries.firstOrNull { it.rawValue == page.removePrefix("edit-") }
        }
    }
}
