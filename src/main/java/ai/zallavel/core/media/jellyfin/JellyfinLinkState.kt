package ai.zallavel.core.media.jellyfin

/**
 * The member's Jellyfin link as the app judges it by **asking Jellyfin**, never by a
 * remembered flag. Decided only by a live probe: **Jellyfin reachable AND current session
 * still valid.**
 */
sealed class JellyfinLinkState {
    /** The probe is in flight. */
    data object Checking : JellyfinLinkState()

    /** Jellyfin answered and this member's token is still good — the real connected case. */
    data object Connected : JellyfinLinkState()

    /** The member signed into Jellyfin, but the session is no longer valid (unauthorized, no key,
     *  or a 403 from the server). */
    data object SignInExpired : JellyfinLinkState()

    /** Jellyfin could not be reached (down, DNS, timeout) or the probe failed for another reason. */
    data class Unreachable(val reason: String) : JellyfinLinkState()

    companion object {
        /**
         * Classify any probe failure into a state. [JellyfinClient.Failure.Unauthorized] /
         * [JellyfinClient.Failure.NoKey] and an HTTP 403 → [SignInExpired]. Anything else →
         * [Unreachable] with the plain `described` words.
         */
        fun classify(error: Throwable): JellyfinLinkState = when {
            // Both failures mean the member must sign in again, whether the key is rejected or
            // absent.
            error is JellyfinClient.Failure.Unauthorized || error is JellyfinClient.Failure.NoKey ->
                SignInExpired
            // A 403 means the server answered and refused this token, so it counts as an expired
            // sign-in, not an outage. Other HTTP codes fall through to Unreachable.
            error is JellyfinClient.Failure.Http && error.code == 403 -> SignInExpired
            else -> Unreachable(error.described)
        }

        /**
         * Probe Jellyfin with [client]'s own token via `virtualFolders`. Success ⇒ [Connected];
         * any failure ⇒ [classify]'s state. Cancellation propagates (never a state).
         */
        suspend fun check(client: JellyfinClient): JellyfinLinkState {
            try {
                client.virtualFolders()
            } catch (e: Exception) {
                // Rethrow cancellation first so a cancelled probe leaves the coroutine instead of
                // being reported as Unreachable.
                rethrowIfCancelled(e)
                return classify(e)
            }
            // Reached only when the probe returned without throwing. Its result is discarded;
            // reaching it is the whole test.
            return Connected
        }
    }
}
