/*
 * Enumerates three outcome values: renamed, failed and skipped.
 */
package ai.zallavel.core.rename

enum class BeforeAfterOutcome { renamed, failed, skipped }
