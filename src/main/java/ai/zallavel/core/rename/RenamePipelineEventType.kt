/*
 * Names four event kinds: status change, error, info and episode request.
 */
package ai.zallavel.core.rename

enum class RenamePipelineEventType { statusChanged, error, info, episodeRequested }
