/*
 * Holds an hour and minute pair alongside an updatedAt value.
 */
package ai.zallavel.core.notifications

data class ServerHighlightTime(
    val hour: Int,
    val minute: Int,
    val updatedAt: Double,
)
