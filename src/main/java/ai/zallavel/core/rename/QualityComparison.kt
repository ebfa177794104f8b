/*
 * Carries the outcome of scoring conflicting files: each file with its score, the top and bottom
 * scorers, and the gap between them.
 */
package ai.zallavel.core.rename

data class QualityComparison(
    val files: List<ScoredFile>,
    val bestFile: ConflictingFile?,
    val bestScore: Int,
    val worstFile: ConflictingFile?,
    val worstScore: Int,
    val plexConnected: Boolean
) {
    data class ScoredFile(
        val file: ConflictingFile,
        val score: Int
    )

    val scoreDifference: Int
        get() = bestScore - worstScore

    // Threshold for "significant" difference that should trigger a warning.
    val hasSignificantDifference: Boolean
        get() = scoreDifference >= SIGNIFICANT_DIFFERENCE

    private companion object {
        /**
         * The check uses >=, so a best of 70 against a worst of 50 is significant, while 69
         * against 50 is not.
         */
        const val SIGNIFICANT_DIFFERENCE = 20
    }
}
