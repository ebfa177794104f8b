package ai.zallavel.core.rename

/** Seam for looking up dialogue timestamps from subtitles, by title or by filename. */
interface SubtitleServiceSeamMatching {
    /**
     * A null result means no timestamps were found, which callers must keep distinct from an empty
     * list.
     */
    suspend fun findDialogueTimestamps(
        forTitle: String,
        year: String?,
        count: Int,
        proxyBaseURL: String,
        clientID: String,
    ): List<Double>?
    suspend fun findDialogueTimestamps(
        forFilename: String,
        count: Int,
        proxyBaseURL: String,
        clientID: String,
    ): List<Double>?
}
