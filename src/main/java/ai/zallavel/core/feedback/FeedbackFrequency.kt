/*
 * Three frequency options, each with a raw value and a display label.
 */
package ai.zallavel.core.feedback

enum class FeedbackFrequency(val raw: String, val displayName: String) {
    ONCE("once", "Once"),
    SOMETIMES("sometimes", "Sometimes"),
    ALWAYS("always", "Always"),
}
