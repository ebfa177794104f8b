package ai.zallavel.core.rename

// MARK: - Language Mismatch

/**
 * Value type describing a language mismatch.
 */
data class LanguageMismatchInfo(
    val detectedLanguages: List<String>,
    val preferredLanguage: String,
    val allUndetermined: Boolean,
    val mediaType: MediaType,
    val tmdbId: Int,
)
