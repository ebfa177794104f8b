/*
 * Holds one file's match: source and target paths, the chosen search result with its alternatives,
 * anime flag, audio languages and parsed details, plus a random id by default.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.File
import java.util.UUID

/**
 * Only newURL and remappingNote are var, so just those can change after construction.
 */
data class RenamerResult(
    val originalURL: File,
    var newURL: File,
    val targetDirectory: File,
    val securityScopedURL: File,
    val destinationScopedURL: File?,
    val chosenMatch: TMDBSearchResult,
    val alternativeResults: List<TMDBSearchResult>,
    val isAnime: Boolean,
    val audioLanguages: List<String>,
    val parsedInfo: ParsedInfo,
    var remappingNote: String? = null,
    val id: UUID = UUID.randomUUID()
)
