/*
 * Immutable pair of rename counts; as a data class, equal when both values match.
 */
package ai.zallavel.core.rename

data class RetentionReport(
    val daysSinceFirstRename: Int,
    val totalRenames: Int,
)
