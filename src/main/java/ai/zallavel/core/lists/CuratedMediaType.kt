package ai.zallavel.core.lists

import ai.zallavel.core.tmdb.TMDBMediaKind

/**
 * The kind of title a list builds, and the kind it downloads through.
 */
enum class CuratedMediaType(val rawValue: String) {
    MOVIE("movie"),
    TV("tv"),

    /**
     * Movies and shows alongside one another, sent to Radarr or Sonarr.
     */
    ALL("all");

    val label: String get() = when (this) {
        MOVIE -> "Movies"
        TV -> "Shows"
        ALL -> "All titles"
    }

    /** The singular noun for a title of this kind, for sentences and labels. */
    val noun: String get() = when (this) {
        MOVIE -> "movie"
        TV -> "show"
        ALL -> "title"
    }

    /** The TMDB kind a title is queried as; [ALL] maps to movies. */
    val kind: TMDBMediaKind get() = if (this == TV) TMDBMediaKind.SERIES else TMDBMediaKind.MOVIE

    /** Which arr downloads this list's titles, for labels. */
    val arrName: String get() = when (this) {
        MOVIE -> "Radarr"
        TV -> "Sonarr"
        ALL -> "Radarr and Sonarr"
    }

    /**
     * The single kind TMDB's catalogue is read as: movies for [ALL], the kind itself for the others.
     */
    val catalogueMedia: CuratedMediaType get() = if (this == ALL) MOVIE else this

    companion object {
        /**
         * Returns null for null or an unrecognised value, unlike CuratedMatch, which falls back.
         */
        fun fromRaw(raw: String?): CuratedMediaType? = entries.firstOrNull { it.rawValue == raw }

        /** Explains how genres apply to shows in an [ALL] list. */
        const val ALL_TITLES_GENRE_NOTE = "Shows use their nearest genre, so Action matches Action\u00a0&\u00a0Adventure.\nHorror, Romance, Thriller, History, Music and TV\u00a0Movie leave shows out."
        /** Explains why single-kind filters are hidden for an [ALL] list. */
        const val ALL_TITLES_FILTER_NOTE = "Filters for only movies or only shows are hidden for All titles."
    }
}
