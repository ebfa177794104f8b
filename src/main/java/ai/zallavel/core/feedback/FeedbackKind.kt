/*
 * Three feedback kinds, each pairing a raw value with a display label.
 */
package ai.zallavel.core.feedback

enum class FeedbackKind(val raw: String, val displayName: String) {
    BUG("bug", "Bug"),
    FEATURE("feature", "Feature request"),
    QUESTION("question", "Question"),
}
