package ai.zallavel.core.feedback

/** One text field of a feedback form submission; [name] is a [FeedbackFieldName] raw value. */
data class FeedbackField(val name: String, val value: String)
