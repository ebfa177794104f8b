package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.CoordinatorWatchlistItem
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.RenameWatchlistItem
import ai.zallavel.core.server.DemoFixtureRefusal
import ai.zallavel.core.server.WatchlistRecord
import ai.zallavel.core.tmdb.EpisodeLabel
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.viewmodels.DetailWatchlistItem
import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * One tracked movie or show across the pipeline.
 *
 * `id` is a UUID minted on add and is the key of the wire record. `tmdbId` identifies the title
 * at TMDB.
 */
data class WatchlistItem(
    override val id: UUID = UUID.randomUUID(),
    override var tmdbId: Int,
    override var title: String,
    override var year: Int? = null,
    var overview: String? = null,
    var posterPath: String? = null,
    var backdropPath: String? = null,
    var genres: List<String> = emptyList(),
    override var mediaType: MediaType,
    override var status: WatchlistStatus = WatchlistStatus.watchlist,
    var dateAdded: Instant = Instant.now(),
    var dateStatusChanged: Instant = Instant.now(),
    override var imdbId: String? = null,
    override var tvdbId: Int? = null,
    override var radarrId: Int? = null,
    override var sonarrId: Int? = null,
    var qualityProfileId: Int? = null,
    var destinationPath: String? = null,
    var errorMessage: String? = null,
    var isDownloadedInPlex: Boolean = false,
    var isArrUnmonitored: Boolean = false,
    /** e.g. `"S01E01"`. */
    override var episodeTag: String? = null,
    var episodeTitle: String? = null,
    /** Who added this item. */
    var addedByUserId: String? = null,
    var addedByDisplayName: String? = null,
    var sourceLabel: String? = null,
    var alternateTitles: List<String> = emptyList(),
    var originalLanguage: String? = null,
    /** When a re-grab of this title was last requested. */
    var reGrabRequestedAt: Instant? = null,
) : CoordinatorWatchlistItem, RenameWatchlistItem, DetailWatchlistItem {
    /** The title with its episode label, or else with its year in parentheses. */
    val displayTitle: String
        get() {
            // An episode label takes precedence over the year, so an episode never shows a year.
            val tag = episodeTag
            if (tag != null) return "$cleanTitle ${EpisodeLabel.display(tag)}"
            val y = year
            if (y != null) return "$cleanTitle ($y)"
            // Returns the raw title here, which equals cleanTitle because with no year nothing is
            // stripped.
            return title
        }

    /** The title WITHOUT its year suffix. */
    override val cleanTitleForDisplay: String get() = cleanTitle

    // What a detail screen shows of the item.
    override val detailTmdbId: Int get() = tmdbId
    override val detailTitle: String get() = title
    override val detailYear: String? get() = year?.toString()
    override val detailPosterPath: String? get() = posterPath
    override val detailBackdropPath: String? get() = backdropPath
    override val detailOverview: String? get() = overview
    override val detailMediaKind: TMDBMediaKind get() = if (mediaType == MediaType.movie) TMDBMediaKind.MOVIE else TMDBMediaKind.SERIES
    override val detailGenres: List<String> get() = genres

    /**
     * Strips a trailing " (year)" already baked into title, so "Dune (2021)" with year 2021 yields
     * "Dune" and is not shown as "Dune (2021) (2021)".
     */
    private val cleanTitle: String
        get() = year?.let { y ->
            val suffix = " ($y)"
            // The suffix must match year exactly; "Dune (2020)" with year 2021 is kept whole.
            if (title.endsWith(suffix)) title.dropLast(suffix.length) else title
        } ?: title

    /**
     * Puts the item back on the watchlist with its error cleared. The id survives, so a
     * re-searched item is the same item.
     */
    fun retried(): WatchlistItem = copy(
        status = WatchlistStatus.watchlist,
        dateStatusChanged = Instant.now(),
        errorMessage = null,
    )

    // Status helpers
    val isReady: Boolean get() = status == WatchlistStatus.organized
    /**
     * Only failed counts as an error; errorMessage alone does not set this.
     */
    val hasError: Boolean get() = status == WatchlistStatus.failed
    val isInProgress: Boolean
        get() = status in setOf(
            WatchlistStatus.requested,
            WatchlistStatus.downloading,
            WatchlistStatus.downloaded,
            WatchlistStatus.processing,
        )

    /** The error text for a failed item, otherwise the status's display name. */
    val statusMessage: String
        get() {
            val msg = errorMessage
            // An errorMessage left over on a non-failed item is ignored here.
            return if (msg != null && status == WatchlistStatus.failed) msg else status.displayName
        }

    /** The plain sentence that says why the search cannot move on yet, driven by `errorMessage`. */
    val searchNote: String? get() = Companion.searchNote(errorMessage, status)

    /** Whether a re-grab was requested within the last [reGrabIntentWindow] seconds. */
    val hasPendingReGrab: Boolean
        get() {
            val at = reGrabRequestedAt ?: return false
            // Negative once the request is in the past; a request 2 hours ago gives -7200.0, which
            // is above -86400.0 and so still pending.
            val sinceNow = (at.toEpochMilli() - System.currentTimeMillis()) / 1000.0
            // A timestamp in the future always counts as pending, since sinceNow is then positive.
            return sinceNow > -reGrabIntentWindow
        }

    /** Whether a show in a foreign original language may be allowed. */
    fun isForeignShowAllowed(
        preferredLanguage: String,
        allowForeignShows: Boolean,
        tmdbOriginalLanguage: String?,
    ): Boolean {
        // Anime is never treated as an allowed foreign show.
        if (mediaType == MediaType.anime) return false
        // Passes false for the two middle flags, so only allowForeignShows can widen what is
        // accepted; a null result means the language is not accepted and the show is refused.
        val origLang = OriginalLanguagePolicy.acceptedOriginal(
            tmdbOriginalLanguage, preferredLanguage,
            false, false,
            allowForeignShows,
        ) ?: return false
        // CJK language set — deny if it has Animation genre
        val asianAnimationLangs = setOf("ja", "ko", "zh", "cn")
        // Genre match ignores case, so "Animation" and "ANIMATION" both count.
        val hasAnimationGenre = genres.any { it.lowercase(Locale.ROOT) == "animation" }
        // Animation in one of these languages is refused even when the foreign language itself is
        // accepted.
        if (origLang in asianAnimationLangs && hasAnimationGenre) return false
        return true
    }

    /** Converts this item to its wire record; the id is written in upper case. */
    fun toRecord(): WatchlistRecord = WatchlistRecord(
        id = id.toString().uppercase(Locale.ROOT),
        tmdbId = tmdbId,
        title = title,
        mediaType = mediaType.rawValue,
        status = status.rawValue,
        dateAdded = dateAdded.epochSeconds,
        dateStatusChanged = dateStatusChanged.epochSeconds,
        year = year,
        posterPath = posterPath,
        genres = genres,
        imdbId = imdbId,
        tvdbId = tvdbId,
        radarrId = radarrId,
        sonarrId = sonarrId,
        qualityProfileId = qualityProfileId,
        destinationPath = destinationPath,
        errorMessage = errorMessage,
        isDownloadedInPlex = isDownloadedInPlex,
        isArrUnmonitored = isArrUnmonitored,
        episodeTag = episodeTag,
        episodeTitle = episodeTitle,
        addedByUserId = addedByUserId,
        addedByDisplayName = addedByDisplayName,
        sourceLabel = sourceLabel,
        alternateTitles = alternateTitles,
        originalLanguage = originalLanguage,
        reGrabRequestedAt = reGrabRequestedAt?.let { it.epochSeconds },
    )

    // Whether this row is a demo fixture, judged by its id.
    val isDemoFixture: Boolean get() = DemoFixtureRefusal.isDemoFixture(id.toString())

    /**
     * Compares every stored field except overview, backdropPath and dateAdded/dateStatusChanged,
     * so two copies differing only in those count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WatchlistItem) return false
        return id == other.id && tmdbId == other.tmdbId && imdbId == other.imdbId &&
            tvdbId == other.tvdbId && status == other.status && title == other.title &&
            year == other.year && posterPath == other.posterPath && mediaType == other.mediaType &&
            errorMessage == other.errorMessage && radarrId == other.radarrId &&
            sonarrId == other.sonarrId && qualityProfileId == other.qualityProfileId && episodeTag == other.episodeTag &&
            episodeTitle == other.episodeTitle && destinationPath == other.destinationPath &&
            isDownloadedInPlex == other.isDownloadedInPlex &&
            isArrUnmonitored == other.isArrUnmonitored && addedByUserId == other.addedByUserId &&
            addedByDisplayName == other.addedByDisplayName && sourceLabel == other.sourceLabel &&
            alternateTitles == other.alternateTitles && originalLanguage == other.originalLanguage &&
            reGrabRequestedAt == other.reGrabRequestedAt && genres == other.genres
    }

    /**
     * Only id and tmdbId feed the hash, so items that are equal by equals always share a hash; the
     * mutable vars can change without moving an item in a hashed set.
     */
    override fun hashCode(): Int = 31 * id.hashCode() + tmdbId

    /**
     * fromRecord and toRecord round-trip times at whole-second precision, so sub-second parts of
     * the instants are not kept on the wire.
     */
    companion object {
        /** How long, in seconds, a re-grab request counts as pending. */
        const val reGrabIntentWindow: Double = 60.0 * 60.0 * 24.0

        /** Build an item from a sync record. Null when the id is not a UUID or the media type is unknown. */
        fun fromRecord(record: WatchlistRecord): WatchlistItem? {
            // A malformed id makes the whole record unreadable rather than minting a fresh UUID,
            // which would break the id link to the wire record.
            val id = runCatching { UUID.fromString(record.id) }.getOrNull() ?: return null
            // An unknown media type also drops the record, because mediaType has no default.
            val mediaType = MediaType.of(record.mediaType) ?: return null
            // overview and backdropPath are not carried on the record, so they come back null
            // after a round trip.
            return WatchlistItem(
                id = id,
                tmdbId = record.tmdbId,
                title = record.title,
                year = record.year,
                posterPath = record.posterPath,
                genres = record.genres,
                mediaType = mediaType,
                status = WatchlistStatus.decode(record.status),
                dateAdded = instantOfEpochSeconds(record.dateAdded),
                dateStatusChanged = instantOfEpochSeconds(record.dateStatusChanged),
                imdbId = record.imdbId,
                tvdbId = record.tvdbId,
                radarrId = record.radarrId,
                sonarrId = record.sonarrId,
                qualityProfileId = record.qualityProfileId,
                destinationPath = record.destinationPath,
                errorMessage = record.errorMessage,
                isDownloadedInPlex = record.isDownloadedInPlex,
                isArrUnmonitored = record.isArrUnmonitored,
                episodeTag = record.episodeTag,
                episodeTitle = record.episodeTitle,
                addedByUserId = record.addedByUserId,
                addedByDisplayName = record.addedByDisplayName,
                sourceLabel = record.sourceLabel,
                alternateTitles = record.alternateTitles,
                originalLanguage = record.originalLanguage,
                reGrabRequestedAt = record.reGrabRequestedAt?.let { instantOfEpochSeconds(it) },
            )
        }

        /**
         * Turns a stored error message into a plain sentence for the given status. A failed
         * release whose message translates to nothing gets the message verbatim.
         */
        fun searchNote(
            errorMessage: String?,
            status: WatchlistStatus,
            locale: Locale = Locale.getDefault(),
        ): String? {
            // Whitespace-only messages count as empty.
            val raw = errorMessage?.trim().orEmpty()
            if (raw.isEmpty()) {
                // A failed release with no stored reason still gets a sentence.
                return if (status == WatchlistStatus.failed) {
                    "Something went wrong with this release. It will be tried again."
                } else {
                    null
                }
            }

            // Only requested, failed and watchlist produce a note from a message; every other
            // status yields null even with an error stored.
            when (status) {
                // May return null when no mapper recognises the reason, so an unknown requested
                // reason shows no note.
                WatchlistStatus.requested ->
                    return plainSearchReason(raw, locale)
                WatchlistStatus.failed ->
                    // Only a recognised reason is rewritten; otherwise the raw text is kept.
                    return plainSearchReason(raw, locale) ?: raw
                // Only this exact text is rewritten; any other message on a watchlist item gives
                // no note.
                WatchlistStatus.watchlist ->
                    return if (raw == "No media server is connected") {
                        "No media server is connected yet, so nothing can pick up a release for " +
                            "this. Set up the Mac app, or ask whoever runs your household to."
                    } else {
                        null
                    }
                else -> return null
            }
        }

        /** Maps a raw reason to a plain sentence; the first mapper that recognises it wins. */
        private fun plainSearchReason(raw: String, locale: Locale): String? =
            StallExhaustedWait.plainReason(raw)
                ?: UnimportableExhaustedWait.plainReason(raw)
                ?: ReleaseWait.plainReason(raw, locale)
                ?: when (raw) {
                    "The last search timed out" ->
                        "The last search for this title took too long. Searching again " +
                            "automatically."
                    "The last releases left no file" ->
                        "The last few releases for this title did not arrive. Trying again later."
                    else -> null
                }
                ?: DownloadFailure.plainReason(raw)
                ?: ArrUnreachableWait.plainReason(raw)
                ?: DownloadClientWait.plainReason(raw)
                ?: SeederWait.plainReason(raw)
                ?: LanguageWait.plainReason(raw)
                ?: AnimePreferenceWait.plainReason(raw)
                ?: ReleaseCountReason.plainReason(raw)
    }
}
