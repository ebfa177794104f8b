package ai.zallavel.core.media.jellyfin

/** Why **Watch Now** could not open a title — the failure safe to show, not an exception. */
sealed class JellyfinWatchNowProblem {
    /**
     * Every case carries a message, so callers can show any problem without matching on its type.
     */
    abstract val message: String

    /** A failed launch, with a message fit to show. */
    data class Failed(
        override val message: String,
    ) : JellyfinWatchNowProblem()

    /**
     * The person has no Jellyfin user yet; they are told to ask the
     * household owner to add them.
     */
    data object NoJellyfinUser : JellyfinWatchNowProblem() {
        /**
         * Fixed text, unlike Failed, whose message comes from the caller.
         */
        override val message: String =
            "You can’t watch in Jellyfin yet: your household owner hasn’t given you " +
                "a Jellyfin user. Ask them to add you."
    }
}
