package ai.zallavel.core.lists

/** Copy for the auto-request settings. */
object CuratedArrWording {
    /** The auto-request line's title. */
    const val AUTO_REQUEST_TITLE = "Add new titles to Requests"

    /** Note shown with the auto-request toggle. */
    const val AUTO_REQUEST_NOTE = "New matches are requested for you at each refresh."
}
