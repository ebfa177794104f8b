package ai.zallavel.core.server

/**
 * Why an action on a curated list did not go through, mapped from the server's HTTP status.
 */
sealed class CuratedListException private constructor(message: String) : Exception(message) {
    /** 422 — the server could not use the list as sent. Carries the server's own reason. */
    class Invalid(detail: String) : CuratedListException(detail)

    /** 404 — no list under that id. */
    class NotFound : CuratedListException("This list no longer exists.")

    /** 403 — the id belongs to a list you did not make. */
    class NotYours : CuratedListException("Only the household member who made this list can change it.")

    /** 409 — the limit on lists has been reached. */
    class LimitReached(detail: String) : CuratedListException(detail)

    /** Any other non-success answer. */
    class Server(val status: Int, val detail: String?) : CuratedListException(
        detail?.let { "$it (HTTP $status)" }
            ?: "The server could not answer (HTTP $status).",
    )

    /** The server answered, but the reply could not be read. */
    class Unreadable(val reason: String) : CuratedListException("The server's answer could not be read.")

    /** Refusal of a write while in demo mode. */
    class DemoMode : CuratedListException("Demo mode shows sample lists. Turn demo mode off to save your own.")

    companion object {
        private const val HTTP_FORBIDDEN = 403
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_CONFLICT = 409
        private const val HTTP_UNPROCESSABLE = 422

        /** Maps a server status to the error a screen shows, keeping the server's own reason when
         *  it gave one. */
        fun from(status: Int, detail: String?): CuratedListException = when (status) {
            // 403 and 404 use fixed messages and drop any server detail.
            HTTP_FORBIDDEN -> NotYours()
            HTTP_NOT_FOUND -> NotFound()
            // 409 and 422 keep the server's reason, falling back to a fixed message when it sent
            // none.
            HTTP_CONFLICT -> LimitReached(detail ?: "You have reached the limit on lists.")
            HTTP_UNPROCESSABLE -> Invalid(detail ?: "The server could not use this list.")
            else -> Server(status, detail)
        }
    }
}
