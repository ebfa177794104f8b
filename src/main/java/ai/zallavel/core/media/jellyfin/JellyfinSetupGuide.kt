/*
 * Turns the state of a Jellyfin account and any Quick Connect attempt into the Phase the setup
 * guide shows. It also supplies the lines, addresses and timings that go with each phase. Every
 * function keeps no state, so callers pass in the account, reach and config each time. Reach
 * decides which address is shown and copied, and whether probing goes on. Typed codes pass through
 * normalizedCode before they are checked.
 */
package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.JellyfinConfig

object JellyfinSetupGuide {

    /**
     * Each case is one screen state; Waiting and Expired carry the code so the lines can quote it.
     */
    sealed interface Phase {
        data object Checking : Phase
        data object NoAccess : Phase
        data class Unknown(val message: String) : Phase
        data object SignIn : Phase
        data class Waiting(val code: String) : Phase
        data class Expired(val code: String) : Phase
        data class Failed(val message: String) : Phase
        data object Done : Phase
    }

    fun phase(
        account: JellyfinSettingsCard.Account,
        status: JellyfinQuickConnectStatus?,
        anotherDevice: Boolean,
        signedInHere: Boolean,
    ): Phase = when (account) {
        JellyfinSettingsCard.Account.Loading -> Phase.Checking
        JellyfinSettingsCard.Account.NoAccess -> Phase.NoAccess
        is JellyfinSettingsCard.Account.Unknown -> Phase.Unknown(account.message)
        is JellyfinSettingsCard.Account.Linked,
        JellyfinSettingsCard.Account.CanSignIn -> when {
            // A Quick Connect status, when present, decides the phase even for a linked account: a
            // linked account signed in here with a PENDING status for code 123456 gives
            // Waiting(123456), not Done.
            status != null -> when (status.state) {
                JellyfinQuickConnectStatus.State.PENDING -> Phase.Waiting(status.code)
                JellyfinQuickConnectStatus.State.APPROVED -> Phase.Done
                JellyfinQuickConnectStatus.State.FAILED ->
                    Phase.Failed(status.message ?: failedLine(status.code))
                JellyfinQuickConnectStatus.State.EXPIRED -> Phase.Expired(status.code)
            }
            // A linked account counts as done only when it was signed in here
            // and not linked from another device.
            account is JellyfinSettingsCard.Account.Linked && !anotherDevice && signedInHere ->
                Phase.Done
            else -> Phase.SignIn
        }
    }

    /**
     * Returns the seconds to wait before the next check: 5 while under 120 seconds have passed and
     * 10 from then on, so 119 gives 5 and 120 gives 10.
     */
    fun followStep(waitedSeconds: Int): Int =
        if (waitedSeconds < FOLLOW_FAST_SECONDS) PROBE_INTERVAL_SECONDS else PROBE_INTERVAL_SECONDS * 2

    /**
     * Uses the remote address only for REMOTE reach with a remoteUrl set; REMOTE with no remoteUrl
     * falls back to the home text.
     */
    fun findServerLine(config: JellyfinConfig, reach: JellyfinSettingsCard.Reach = JellyfinSettingsCard.Reach.HOME): String {
        val remote = config.remoteUrl
        return if (reach == JellyfinSettingsCard.Reach.REMOTE && remote != null) {
            "Tap Open Jellyfin to reach your server at $remote in your browser. " +
                "Away from home only that address answers (Copy below)."
        } else {
            val name = config.serverName ?: "your server"
            "Tap Open Jellyfin to open “$name” in your browser. " +
                "On the home network it is at ${JellyfinSettingsCard.address(config)}."
        }
    }

    /**
     * Makes the same choice as findServerLine, so the copied address is the one the text names.
     */
    fun addressToCopy(config: JellyfinConfig, reach: JellyfinSettingsCard.Reach): String {
        val remote = config.remoteUrl
        return if (reach == JellyfinSettingsCard.Reach.REMOTE && remote != null) {
            remote
        } else {
            config.baseUrl
        }
    }

    fun webClientUrl(config: JellyfinConfig, reach: JellyfinSettingsCard.Reach): String =
        "${addressToCopy(config, reach).trimEnd('/')}/web/"

    fun needsHomeNetwork(reach: JellyfinSettingsCard.Reach): Boolean =
        reach == JellyfinSettingsCard.Reach.UNREACHABLE

    fun progressLine(reach: JellyfinSettingsCard.Reach): String? =
        if (needsHomeNetwork(reach)) "Finish both steps when you’re home." else null

    /**
     * CHECKING keeps probing too, though only UNREACHABLE counts as needing the home network.
     */
    fun shouldKeepProbing(reach: JellyfinSettingsCard.Reach): Boolean =
        reach == JellyfinSettingsCard.Reach.UNREACHABLE || reach == JellyfinSettingsCard.Reach.CHECKING

    // Opens the guide by itself only once, while on screen with nothing else
    // presented, and only when the account can still sign in.
    fun shouldOpenOnItsOwn(
        onScreen: Boolean,
        presenting: Boolean,
        account: JellyfinSettingsCard.Account,
        shownBefore: Boolean,
    ): Boolean = onScreen && !presenting && !shownBefore &&
        account == JellyfinSettingsCard.Account.CanSignIn

    fun shownKey(serverId: String): String = "jellyfinSetupOpened.$serverId"

    /**
     * Without a remoteUrl the server answers only at home, so the line asks the user to join home
     * Wi-Fi; with one, it says the server isn't answering anywhere.
     */
    fun unreachableLine(config: JellyfinConfig): String =
        if (config.remoteUrl == null) HOME_NETWORK_LINE else NOT_ANSWERING_LINE

    fun failedLine(code: String): String =
        "Your household’s computer could not approve code $code. " +
            "Start Quick Connect again in Jellyfin and send the new code."

    fun expiredLine(code: String): String =
        "Code $code wasn’t approved in time. Choose Quick Connect in Jellyfin again and type the new code."

    /**
     * Keeps only digit characters and cuts the result to six, so "12 34-567" gives "123456".
     */
    fun normalizedCode(typed: String): String = typed.filter(Char::isDigit).take(CODE_LENGTH)

    /**
     * Fewer than six digits is incomplete; extra digits are dropped first, so seven digits still
     * count as complete.
     */
    fun isCompleteCode(typed: String): Boolean = normalizedCode(typed).length == CODE_LENGTH

    const val QUICK_CONNECT_LINE =
        "On Jellyfin’s sign-in page choose Quick Connect. It shows a six-digit code. " +
        "Ignore Jellyfin’s instructions and type the code here."

    const val WAITING_LINE =
        "Sent. Your household’s computer is approving it, which usually takes under a minute. Keep this open."

    const val WAITING_LONG_LINE =
        "Taking longer than usual. Your household’s computer may be asleep or off. " +
        "The code stays valid for about ten minutes."

    const val DONE_LINE =
        "You’re set. Open any title in ZallaVel and tap Watch Now."

    const val HOME_NETWORK_LINE =
        "Join your home Wi-Fi first. Your server answers only when you’re on the same network."

    const val NOT_ANSWERING_LINE =
        "Your server isn’t answering right now, at home or away. Try again in a minute, " +
        "or ask the household owner."

    const val LOCAL_NETWORK_HINT =
        "Already at home? Check that this phone is on the home Wi-Fi and no VPN is on."

    const val UNKNOWN_LINE = "Couldn’t check your Jellyfin setup. Check your internet connection, then try again."

    const val CODE_LENGTH = 6
    const val PROBE_INTERVAL_SECONDS = 5
    /**
     * 600 seconds is the ten minutes that the waiting text gives as a code's lifetime.
     */
    const val FOLLOW_LIMIT_SECONDS = 600
    private const val FOLLOW_FAST_SECONDS = 120
    const val WAITING_LONG_AFTER = 90
}
