package ai.zallavel.core.pipeline

/**
 * The search-window sizes, in seconds.
 */
object SearchingWindow {
    /** An item request searches for five minutes. */
    const val item: Double = 300.0

    /** An episode request searches for thirty minutes. */
    const val episode: Double = 1_800.0
}
