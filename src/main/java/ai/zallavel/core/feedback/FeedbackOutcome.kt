package ai.zallavel.core.feedback

/**
 * What a submission attempt came back with.
 */
sealed class FeedbackOutcome {
    /** Accepted; [reference] identifies the submission. */
    data class Sent(val reference: String) : FeedbackOutcome()

    /** Not accepted this time; may be tried again later. */
    data object RetryLater : FeedbackOutcome()

    /** Refused with a [message]; [rateLimited] marks a rate-limit refusal. */
    data class Rejected(
        val message: String,
        val rateLimited: Boolean = false,
    ) : FeedbackOutcome()
}
