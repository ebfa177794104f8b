package ai.zallavel.core.rename

/**
 * Result from the tie-breaker step.
 */
data class TieBreakerResult(
    val selectedID: Int,
    val confidence: String,
)
