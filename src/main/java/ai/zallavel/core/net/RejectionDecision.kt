package ai.zallavel.core.net

/** What a rejected request means for the token in use. */
enum class RejectionDecision {
    /**
     * Each rejection maps to exactly one of these.
     */
    UseCurrent,
    AwaitInFlight,
    Refuse,
    Renew,
}
