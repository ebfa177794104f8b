/*
 * Three severity levels, declared in the order info, warning, error.
 */
package ai.zallavel.core.rename

enum class RenamePipelineSeverity { info, warning, error }
