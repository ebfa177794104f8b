package ai.zallavel.core.lists

import ai.zallavel.core.tmdb.TMDBSearchResult

import org.json.JSONObject

/** One title — movie or TV. */
data class CuratedListItem(
    val tmdbId: Int,
    val rank: Int?,
    val title: String,
    val year: Int?,
    val tvdbId: Int?,
    val posterPath: String?,
    val voteAverage: Double?,
    /** Resolved kind: the item's own `media_type` if sent, else movie or the list's kind. */
    val mediaType: CuratedMediaType = CuratedMediaType.MOVIE,
    /** The kind sent on the wire — null when the server didn't send one. */
    private val sentKind: CuratedMediaType? = mediaType,
) {
    /** Stable per (kind, tmdbId) — movie and TV can share a tmdbId. */
    val id: String get() = "${mediaType.rawValue}-$tmdbId"

    /** This item as a TMDB search result, typed by [mediaType]. */
    val searchResult: TMDBSearchResult
        get() = TMDBSearchResult(
            id = tmdbId,
            title = title,
            year = year?.toString(),
            posterPath = posterPath,
            overview = null,
            voteCount = 0,
            kind = mediaType.kind,
        )

    /**
     * Sets only the resolved kind; sentKind stays as sent, so a later resolvingKind still sees
     * what the wire carried.
     */
    fun withMediaType(media: CuratedMediaType): CuratedListItem = copy(mediaType = media)

    /**
     * A sent-nothing item in a list of a concrete kind inherits the list's kind.
     * No-op when the item knew its own kind or the list is `all`.
     */
    fun resolvingKind(listKind: CuratedMediaType): CuratedListItem =
        if (sentKind == null && listKind != CuratedMediaType.ALL) withMediaType(listKind) else this

    /**
     * An unknown or absent media_type resolves to movie here, until resolvingKind applies the
     * list's kind.
     */
    companion object {
        /** Parse one item. Throws if tmdb_id/title missing. */
        fun parse(o: JSONObject): CuratedListItem {
            // Kept separately from the resolved kind so resolvingKind can tell a missing
            // media_type from an explicit movie.
            val sent = CuratedMediaType.fromRaw(o.str("media_type"))
            return CuratedListItem(
                tmdbId = o.intOrNull("tmdb_id") ?: throw IllegalArgumentException("tmdb_id"),
                rank = o.intOrNull("rank"),
                title = o.str("title") ?: throw IllegalArgumentException("title"),
                year = o.intOrNull("year"),
                tvdbId = o.intOrNull("tvdb_id"),
                posterPath = o.str("poster_path"),
                voteAverage = o.doubleOrNull("vote_average"),
                mediaType = sent ?: CuratedMediaType.MOVIE,
                sentKind = sent,
            )
        }
    }
}
