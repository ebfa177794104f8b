/*
 * Four-way classification carried in the phase field of each SeasonPipelineEvent.
 */
package ai.zallavel.core.viewmodels

enum class SeasonEventPhase {
    ORGANIZED,
    UNAVAILABLE,
    IN_FLIGHT,
    OTHER,
}
