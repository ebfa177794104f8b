package ai.zallavel.core.rename

internal object PlacedFileWatchdog {

    // Plain-language message after the Plex match check, or null when
    // there is nothing to tell the user (already-correct or unreachable).
    fun rematchNote(title: String, outcome: RenamePlexMatchOutcome): String? = when (outcome) {
        // Unreachable yields no note, so a failed Plex check stays silent to the user.
        RenamePlexMatchOutcome.AlreadyCorrect,
        RenamePlexMatchOutcome.Unreachable -> null
        is RenamePlexMatchOutcome.Corrected ->
            "Plex had matched $title to a different title. ZallaVel matched it to the right one."
        is RenamePlexMatchOutcome.Refused,
        is RenamePlexMatchOutcome.Unverified ->
            "Plex matched $title to a different title and ZallaVel could not correct it. Use Fix Match in Plex."
    }
}
