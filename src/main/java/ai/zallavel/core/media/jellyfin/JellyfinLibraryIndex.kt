package ai.zallavel.core.media.jellyfin

/**
 * Library identity layer over an enumerated Jellyfin library.
 *
 * Each library [JellyfinLibraryEntry] is resolved against [KnownMediaIds] by
 * canonical path ([MediaPath.key]): a title that's also on disk gets its provider
 * IDs overridden by what disk identification established, and every disk claim is
 * reconciled against what Jellyfin itself matched.
 *
 * Episode coverage is keyed by series item ID and joined by that parent ID
 * ([series]), never by series-name strings.
 *
 * Pure core, no I/O; callers enumerate and feed.
 */
class JellyfinLibraryIndex private constructor(
    val serverId: String,
    /** Movies and series, sorted by (path, itemId). */
    val movies: List<Title>,
    val series: List<Title>,
    /** Episode coverage keyed by series item ID. */
    val coverage: Map<String, Coverage>,
    /** Episodes keyed by canonical path; the last entry for a path wins. */
    val episodesByPath: Map<String, EpisodeRef>,
    val episodeCount: Int,
    val unnumberedEpisodeCount: Int,
    val multiEpisodeItemCount: Int,
) {
    data class EpisodeRef(val itemId: String, val seriesId: String?)

    data class Coverage(
        val numbered: MutableSet<EpisodeNumber> = mutableSetOf(),
        var unnumbered: Int = 0,
    )

    data class Title(
        val itemId: String,
        val kind: Kind,
        val name: String,
        val year: Int?,
        /** Canonical path key, or null. */
        val path: String?,
        val jellyfinIds: MediaProviderIds,
        /** Disk identifications laid over [jellyfinIds]. */
        val ids: MediaProviderIds,
        /** Where the disk claims came from; null = title is Jellyfin-only. */
        val source: KnownMediaIds.Source?,
        /** Rejected disk ids for a path without an accepted identification. */
        val rejectedIds: MediaProviderIds? = null,
    ) {
        enum class Kind(val raw: String) { MOVIE("movie"), SERIES("series") }

        /** True when a disk identification differs from what Jellyfin said. */
        val disagrees: Boolean
            get() {
                if (source == null) return false
                // A disk TMDB id that Jellyfin lacks counts as a disagreement, since null differs
                // from the disk id; TVDB is compared only for series.
                if (ids.tmdb != null && jellyfinIds.tmdb != ids.tmdb) return true
                if (kind == Kind.SERIES && ids.tvdb != null && jellyfinIds.tvdb != ids.tvdb) return true
                return false
            }

        /** Title key: `name(lowercased)|year`, or the lowercased name when there is no year. */
        val titleKey: String
            get() = if (year != null) "${name.lowercase()}|$year" else name.lowercase()
    }

    private val titlesById: Map<String, Title> = buildMap {
        (movies + series).forEach { title ->
            // The first title with a given item ID wins.
            putIfAbsent(title.itemId, title)
        }
    }

    private val moviesByPath: Map<String, Title> = buildMap {
        movies.forEach { movie -> movie.path?.let { put(it, movie) } }
    }

    private val seriesByPath: HashMap<String, Title> = HashMap()
    private val seriesByTvdb: HashMap<Int, MutableList<Title>> = HashMap()
    private val seriesByTmdb: HashMap<Int, MutableList<Title>> = HashMap()

    init {
        for (show in series) {
            // A later series with the same path key replaces an earlier one, so with the (path,
            // itemId) order the highest item ID keeps the path.
            show.path?.let { seriesByPath[it] = show }
            show.ids.tvdb?.let { seriesByTvdb.getOrPut(it) { mutableListOf() }.add(show) }
            show.ids.tmdb?.let { seriesByTmdb.getOrPut(it) { mutableListOf() }.add(show) }
        }
    }

    fun movie(path: String): Title? = moviesByPath[MediaPath.key(path)]

    fun title(itemId: String): Title? = titlesById[itemId]

    /**
     * Matching series entries: by path first, then by TVDB id, then by TMDB id.
     */
    fun series(path: String?, tvdb: Int?, tmdb: Int?): List<Title> {
        // Path lookup wins outright: a path hit returns that one series even when the TVDB or TMDB
        // ids would match others. Trailing slashes are trimmed before keying, so "/tv/Show/" and
        // "/tv/Show" resolve alike.
        path?.let { key ->
            seriesByPath[MediaPath.key(trimmingSlash(key))]?.let { return listOf(it) }
        }
        // Zero and negative ids are treated as absent. A TVDB hit returns every series sharing
        // that id, and TMDB is consulted only when TVDB found nothing.
        if (tvdb != null && tvdb > 0) seriesByTvdb[tvdb]?.let { return it }
        if (tmdb != null && tmdb > 0) seriesByTmdb[tmdb]?.let { return it }
        return emptyList()
    }

    /** Coverage of one episode across the matched series entries. */
    fun episodePresence(
        seriesPath: String?,
        tvdb: Int?,
        tmdb: Int?,
        season: Int,
        episode: Int,
    ): EpisodePresence {
        val matched = series(seriesPath, tvdb, tmdb)
        if (matched.isEmpty()) return EpisodePresence.SeriesNotFound
        val wanted = EpisodeNumber(season, episode)
        var unknown = 0
        for (show in matched) {
            // A matched series with no episodes in coverage contributes nothing; if every match
            // lacks coverage the result is Absent, not SeriesNotFound.
            val coverage = coverage[show.itemId] ?: continue
            if (wanted in coverage.numbered) return EpisodePresence.Present
            unknown += coverage.unnumbered
        }
        // Unnumbered episodes make absence uncertain: with 2 unnumbered items across the matches
        // and no numbered hit, the result is Unknown(2) rather than Absent.
        return if (unknown > 0) EpisodePresence.Unknown(unknown) else EpisodePresence.Absent
    }

    /**
     * All numbered episodes across the matched series entries (duplicate
     * entries union their coverage), or null when the series matched nothing.
     */
    fun episodeNumbers(seriesPath: String?, tvdb: Int?, tmdb: Int?): Set<EpisodeNumber>? {
        val matched = series(seriesPath, tvdb, tmdb)
        // Null means no series matched, while an empty set means a series matched but has no
        // numbered episodes.
        if (matched.isEmpty()) return null
        val numbers = HashSet<EpisodeNumber>()
        for (show in matched) coverage[show.itemId]?.let { numbers += it.numbered }
        return numbers
    }

    /** Titles whose disk and Jellyfin ids disagree. */
    val disagreements: List<Title>
        get() = (movies + series).filter(Title::disagrees)

    /** In the library but with no disk match and no rejected ids. */
    val knownOnlyToJellyfin: List<Title>
        get() = (movies + series).filter { it.source == null && it.rejectedIds == null }

    /**
     * Titles with no accepted disk match but with rejected disk ids, so their Jellyfin ids are
     * kept.
     */
    val jellyfinIdKept: List<Title>
        get() = (movies + series).filter { it.source == null && it.rejectedIds != null }

    val published: JellyfinPublishedIndex
        get() = JellyfinPublishedIndex(
            serverId,
            publishedMap(movies),
            publishedMap(series),
            movies.map(Title::titleKey).toSet().sorted(),
            series.map(Title::titleKey).toSet().sorted(),
        )

    /** TMDB id → item id; the first title wins on collisions. */
    private fun publishedMap(titles: List<Title>): Map<Int, String> = buildMap {
        for (title in titles) {
            // Titles without a TMDB id are left out of the published map.
            val tmdb = title.ids.tmdb ?: continue
            putIfAbsent(tmdb, title.itemId)
        }
    }

    override fun equals(other: Any?): Boolean =
        other is JellyfinLibraryIndex &&
            other.serverId == serverId &&
            other.movies == movies &&
            other.series == series &&
            other.coverage == coverage &&
            other.episodesByPath == episodesByPath &&
            other.episodeCount == episodeCount &&
            other.unnumberedEpisodeCount == unnumberedEpisodeCount &&
            other.multiEpisodeItemCount == multiEpisodeItemCount

    /**
     * Uses only serverId and movies, a subset of the fields equals compares, so equal indexes
     * always hash alike.
     */
    override fun hashCode(): Int = serverId.hashCode() * 31 + movies.hashCode()

    companion object {
        fun build(
            serverId: String,
            entries: List<JellyfinLibraryEntry>,
            known: KnownMediaIds,
        ): JellyfinLibraryIndex {
            // A null path sorts as the empty string, so path-less titles come first, ordered by
            // item ID among themselves.
            val order = compareBy<Title>({ it.path ?: "" }, { it.itemId })
            val movies = entries
                .filter { it.kind == JellyfinLibraryEntry.Kind.MOVIE }
                .map { buildTitle(known, it, Title.Kind.MOVIE) }
                .sortedWith(order)
            val series = entries
                .filter { it.kind == JellyfinLibraryEntry.Kind.SERIES }
                .map { buildTitle(known, it, Title.Kind.SERIES) }
                .sortedWith(order)

            val coverage = linkedMapOf<String, Coverage>()
            val episodesByPath = linkedMapOf<String, EpisodeRef>()
            var episodeCount = 0
            var unnumbered = 0
            var multiItems = 0
            for (entry in entries) {
                if (entry.kind != JellyfinLibraryEntry.Kind.EPISODE) continue
                episodeCount += 1
                // A later entry for the same path replaces an earlier one.
                entry.path?.let { path ->
                    episodesByPath.put(
                        MediaPath.key(path),
                        EpisodeRef(entry.id, entry.seriesId),
                    )
                }
                // Episodes without a series ID still count toward episodeCount and episodesByPath,
                // but add to no coverage and not to the unnumbered total.
                val seriesId = entry.seriesId ?: continue
                val numbers = entry.episodeNumbers
                if (numbers != null) {
                    coverage.getOrPut(seriesId) { Coverage() }.numbered += numbers
                    // An item carrying episodes 1 and 2 adds both numbers to coverage and counts
                    // once here.
                    if (numbers.size > 1) multiItems += 1
                } else {
                    coverage.getOrPut(seriesId) { Coverage() }.unnumbered += 1
                    unnumbered += 1
                }
            }
            return JellyfinLibraryIndex(
                serverId = serverId,
                movies = movies,
                series = series,
                coverage = coverage,
                episodesByPath = episodesByPath,
                episodeCount = episodeCount,
                unnumberedEpisodeCount = unnumbered,
                multiEpisodeItemCount = multiItems,
            )
        }

        private fun buildTitle(
            known: KnownMediaIds,
            entry: JellyfinLibraryEntry,
            kind: Title.Kind,
        ): Title {
            val path = entry.path?.let(MediaPath::key)
            val knownIds = known.known(path)
            val jellyfinIds = entry.providerIds
            // When the override yields null, the Jellyfin ids stand unchanged even though a disk
            // identification exists and source is still set.
            val ids = if (knownIds != null) {
                jellyfinIds.overriddenBy(knownIds.ids) ?: jellyfinIds
            } else {
                jellyfinIds
            }
            return Title(
                itemId = entry.id,
                kind = kind,
                name = entry.name,
                year = entry.year,
                path = path,
                jellyfinIds = jellyfinIds,
                ids = ids,
                source = knownIds?.source,
                rejectedIds = path?.takeIf { knownIds == null }
                    ?.let(known.rejected::get),
            )
        }

        internal fun trimmingSlash(path: String): String {
            var trimmed = path
            // Stops at length 1 so a bare "/" is kept rather than reduced to an empty string.
            while (trimmed.length > 1 && trimmed.endsWith("/")) trimmed = trimmed.dropLast(1)
            return trimmed
        }
    }
}
