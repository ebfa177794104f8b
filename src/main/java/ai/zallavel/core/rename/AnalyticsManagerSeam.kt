package ai.zallavel.core.rename

/**
 * Minimal analytics seam covering the analytics call sites the rename features use.
 */
interface AnalyticsManagerSeam {
    suspend fun reportFeatureUsed(feature: String, detail: String? = null)
    suspend fun reportRename(count: Int)
    /**
     * Duration is a Double, so fractional seconds or other units pass through unrounded.
     */
    suspend fun reportRenameSession(
        fileCount: Int,
        successCount: Int,
        failedCount: Int,
        movieCount: Int,
        seriesCount: Int,
        animeCount: Int,
        duration: Double,
        wasAutomatic: Boolean,
    )

    /**
     * Each pair is one file's before and after name, in caller order.
     */
    suspend fun reportFinalFilenames(mappings: List<Pair<String, String>>)
}
