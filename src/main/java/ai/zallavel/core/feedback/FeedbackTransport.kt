/*
 * Sends a built feedback payload, suspending, and returns the outcome.
 */
package ai.zallavel.core.feedback

interface FeedbackTransport {
    suspend fun send(payload: FeedbackPayload): FeedbackOutcome
}
