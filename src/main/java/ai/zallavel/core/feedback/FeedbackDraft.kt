/*
 * Holds one feedback draft's input; frequency, reply email and screenshots are optional.
 */
package ai.zallavel.core.feedback

data class FeedbackDraft(
    val kind: FeedbackKind,
    val message: String,
    val frequency: FeedbackFrequency? = null,
    val replyEmail: String? = null,
    val includeDiagnostics: Boolean,
    val screenshots: List<FeedbackScreenshot> = emptyList(),
)
