package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBSearchResult

/**
 * The scored match for one file/folder.
 *
 * - [bestMatch]/[alternatives]: the picked candidate + ranked runners-up.
 * - [parsed]: the raw filename parse.
 * - [mediaMetadata]: metadata probed from the media file itself; null when nothing was probed.
 */
internal data class FindBestMatchResult(
    val bestMatch: TMDBSearchResult,
    val alternatives: List<TMDBSearchResult>,
    val parsed: ParsedInfo,
    val mediaMetadata: MediaTrackMetadata?,
)
