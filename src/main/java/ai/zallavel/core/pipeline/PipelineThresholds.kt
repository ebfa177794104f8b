/*
 * Fixed pipeline limits; the Double values are written as products, e.g. 30 * 60.0 = 1800.0.
 */
package ai.zallavel.core.pipeline

object PipelineThresholds {
    const val falseDownloadedThreshold = 900.0
    const val falseMatchThreshold = 7200.0
    const val unavailableAutoCleanup = 7 * 24 * 3600.0
    const val maxRevertCycles = 5
    const val processingTimeout = 30 * 60.0
    const val stuckItemMinAge = 120.0
}
