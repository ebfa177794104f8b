package ai.zallavel.core.notifications

/** The possible results of preparing a highlight. */
sealed interface HighlightContent {
    /** Notification body plus a callback to run after it is sent. */
    data class Ready(val body: String, val afterSend: suspend () -> Unit) : HighlightContent

    /** Nothing new to highlight; [reason] describes why. */
    data class NothingNew(val reason: String) : HighlightContent

    /** Fetching the highlight failed; [reason] describes why. */
    data class FetchFailed(val reason: String) : HighlightContent
}
