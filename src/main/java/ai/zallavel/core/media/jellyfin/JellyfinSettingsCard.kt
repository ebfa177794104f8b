package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.JellyfinConfig
import java.net.URI

/**
 * The decisions behind the Jellyfin server settings card: where the server answers, what the
 * account's standing on it is, and how its address is shown.
 */
object JellyfinSettingsCard {

    /** Where the server was last seen answering. */
    enum class Reach {
        /** Haven't asked yet (or asked and it hasn't answered yet). */
        CHECKING,

        /** Home address answered. */
        HOME,

        /** Only the configured remote address answered. */
        REMOTE,

        /** Neither answered, or there was nothing configured to ask about. */
        UNREACHABLE,
    }

    /**
     * Decide [Reach] from the address that answered: none is [Reach.UNREACHABLE], the home
     * address is [Reach.HOME], any other is [Reach.REMOTE].
     */
    fun reach(
        answered: String?,
        config: JellyfinConfig,
    ): Reach = when (answered) {
        null -> Reach.UNREACHABLE
        // Matching is exact string equality, so a home address differing only by a trailing slash
        // or case counts as remote.
        config.baseUrl -> Reach.HOME
        else -> Reach.REMOTE
    }

    /** One line, in ordinary English, saying whether it answers, and where. */
    fun reachLine(
        reach: Reach,
        config: JellyfinConfig,
    ): String = when (reach) {
        Reach.CHECKING -> "Checking whether it answers…"
        Reach.HOME -> "Answering on the home network"
        // When the remote address has no parsable host, the generic phrase stands in for it.
        Reach.REMOTE -> "Answering at ${config.remoteUrl?.let(::host) ?: "its remote address"}"
        Reach.UNREACHABLE ->
            if (config.remoteUrl != null) {
                "Can’t be reached from here, at home or away."
            } else {
                "Can’t be reached from here. It answers only on the home network for now."
            }
    }

    /** This account's standing on the configured server. */
    sealed interface Account {
        /** Not read yet. */
        data object Loading : Account

        /** Linked to a Jellyfin user, shown by [name] when known. */
        data class Linked(val name: String?) : Account

        /** Has access, but is not linked to a Jellyfin user yet. */
        data object CanSignIn : Account

        /** Has no access. */
        data object NoAccess : Account

        /** Could not be read; [message] says why. */
        data class Unknown(val message: String) : Account
    }

    /** Maps a [JellyfinUserLinkServerClient.Standing] to an [Account]. */
    fun account(standing: JellyfinUserLinkServerClient.Standing): Account = when {
        // A linked user id wins over the access flag, so a linked account reads as Linked even
        // when hasAccess is false.
        standing.jellyfinUserId != null -> Account.Linked(standing.jellyfinUserName)
        standing.hasAccess -> Account.CanSignIn
        else -> Account.NoAccess
    }

    /**
     * The host of [JellyfinConfig.baseUrl], with its port when one is given. Falls back to the
     * whole address when it can't be parsed or has no host.
     */
    fun address(config: JellyfinConfig): String {
        // URI parsing throws on malformed input, so any parse failure shows the raw configured
        // address rather than failing the card.
        val uri = runCatching { URI(config.baseUrl) }.getOrNull() ?: return config.baseUrl
        // A parsed URI can still lack a host, such as a bare word read as a relative path; the raw
        // address is shown then too.
        val host = uri.host ?: return config.baseUrl
        return if (uri.port >= 0) "$host:${uri.port}" else host
    }

    /** The host of [url], or null when it can't be parsed. */
    private fun host(url: String): String? = runCatching { URI(url).host }.getOrNull()
}
