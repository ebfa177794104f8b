package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType

/**
 * Decides whether an absence signal from the cloud tombstone engine can be treated as a user-initiated cross-device deletion, or must be held back as ambiguous local availability.
 */
object CrossDeviceDeletionEvidence {
    /**
     * Returns the dismissal keys for the title: the TMDB key and, when a TVDB id is known,
     * the TVDB key. Both carry the media-type suffix ("movie" or "show").
     */
    fun dismissKeys(tmdbId: Int, tvdbId: Int?, mediaType: MediaType): List<String> {
        // Only MediaType.movie maps to "movie"; every other media type shares the "show" suffix.
        val mts = if (mediaType == MediaType.movie) "movie" else "show"
        // The TMDB key always comes first, for example tmdbId 603 gives "603:movie".
        val keys: MutableList<String> = mutableListOf("$tmdbId:$mts")
        if (tvdbId != null) {
            // The "tvdb:" prefix keeps TVDB keys apart from TMDB keys that share the same number,
            // for example "tvdb:81189:show" versus "81189:show".
            keys.add("tvdb:$tvdbId:$mts")
        }
        return keys
    }

    /** True when any of the dismissed-before-this-cycle keys matches AND no absence record made here covers this title. */
    fun isUserDeletion(
        tmdbId: Int,
        tvdbId: Int?,
        mediaType: MediaType,
        dismissedBeforeThisCycle: Set<String>,
        dismissedForAbsenceHere: Set<String>,
    ): Boolean {
        val keys = dismissKeys(tmdbId, tvdbId, mediaType)
        // A title never dismissed under either key has no deletion evidence at all.
        if (keys.none { it in dismissedBeforeThisCycle }) return false
        // A key that was dismissed but also recorded as an absence here makes
        // this title ambiguous, not user-deleted.
        if (keys.any { it in dismissedForAbsenceHere }) return false
        return true
    }

    /**
     * Keys to record as an absence for this file's title, or an empty list when none should be written,
     * i.e. when any of the keys was already dismissed before this cycle.
     */
    fun keysToRecordAsAbsence(
        tmdbId: Int,
        tvdbId: Int?,
        mediaType: MediaType,
        dismissedBeforeThisCycle: Set<String>,
    ): List<String> {
        val keys = dismissKeys(tmdbId, tvdbId, mediaType)
        // Writing an absence for a title already dismissed would later mask that dismissal in
        // isUserDeletion, so nothing is recorded.
        if (keys.any { it in dismissedBeforeThisCycle }) return emptyList()
        return keys
    }
}
