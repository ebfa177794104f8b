/*
 * Subtitle lookup that does no network work: both lookups, by title and year or by filename,
 * return an empty list whatever is passed.
 */
package ai.zallavel.core.rename

/**
 * Default subtitle seam that never finds any dialogue timestamps.
 */
internal object NoSubtitleTimestamps : SubtitleServiceSeamMatching {
    override suspend fun findDialogueTimestamps(
        forTitle: String,
        year: String?,
        count: Int,
        proxyBaseURL: String,
        clientID: String
    ): List<Double> = emptyList()

    /**
     * The count argument is ignored here too, so callers always get zero timestamps.
     */
    override suspend fun findDialogueTimestamps(
        forFilename: String,
        count: Int,
        proxyBaseURL: String,
        clientID: String
    ): List<Double> = emptyList()
}
