package ai.zallavel.core.discover

/**
 * Normalized match for a nationality search query.
 */
data class NationalitySearchMatch(
    val displayName: String,
    val languageCode: String,
    val icon: String
)
