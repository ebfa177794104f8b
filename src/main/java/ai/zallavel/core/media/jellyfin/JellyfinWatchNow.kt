package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.MediaHttp
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Picks how a viewer's device opens a title in Jellyfin: into the installed
 * Swiftfin client when the viewer has a Swiftfin user for this household's
 * server, into Jellyfin's hosted web client otherwise.
 *
 * The household's addresses are probed in turn (the stored link first, then
 * the remote one), and an address counts only when the server answering it
 * reports this household's server id.
 */
object JellyfinWatchNow {

    const val SWIFTFIN_SCHEME = "swiftfin"

    /** How long each address probe may take, in seconds. */
    const val PROBE_TIMEOUT_SECONDS = 4.0

    /** The sentence a household member sees when no Jellyfin user was given to them. */
    const val NO_JELLYFIN_USER_NOTE =
        "You can’t watch in Jellyfin yet: your household owner hasn’t " +
            "given you a Jellyfin user. Ask them to add you."

    /** True for ids safe to place in a URL: 1 to 64 ASCII letters, digits or hyphens. */
    fun isLinkableId(id: String): Boolean =
        id.isNotEmpty() && id.codePointCount(0, id.length) <= 64 &&
            id.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }

    /**
     * Jellyfin's hosted web client deep-links to an item from its path:
     * `<server>/web/#/details?id=<itemId>&serverId=<serverId>`. Returns `null`
     * for ids that are not safe to place in a URL, or a base that doesn't parse.
     */
    fun webUrl(base: String, serverId: String, itemId: String): String? {
        if (!isLinkableId(serverId) || !isLinkableId(itemId)) return null
        val url = base.toHttpUrlOrNull() ?: return null
        val webPath = "${url.encodedPath.trimEnd('/')}/web/"
        return url.newBuilder()
            .encodedPath(webPath)
            .query(null)
            .fragment("/details?id=$itemId&serverId=$serverId")
            .build()
            .toString()
    }

    /**
     * The installed Swiftfin client opens straight to an item from
     * `swiftfin://<serverId>/<userId>/item/<itemId>`. Returns `null` for ids
     * not safe in a URL.
     */
    fun swiftfinUrl(serverId: String, userId: String, itemId: String): String? {
        if (!isLinkableId(serverId) || !isLinkableId(userId) || !isLinkableId(itemId)) return null
        return "$SWIFTFIN_SCHEME://$serverId/$userId/item/$itemId"
    }

    /**
     * The address that actually works on the network this device is on: the
     * household's base link first, then its remote one, confirming each by
     * its public info and the server id (a stale link that now answers with a
     * DIFFERENT Jellyfin must not win on reachability alone).
     * `null` when neither answers.
     */
    suspend fun reachableBase(config: JellyfinConfig, http: MediaHttp): String? {
        // The order is the preference: the stored base link is tried before the remote one, and a
        // missing remote link is dropped rather than probed.
        for (candidate in listOfNotNull(config.baseUrl, config.remoteUrl)) {
            try {
                val info = JellyfinClient.publicInfo(
                    candidate,
                    http,
                    PROBE_TIMEOUT_SECONDS,
                )
                // Reachability alone is not enough; a stale link answered by another Jellyfin
                // server is skipped here, and the next candidate is tried.
                if (info.serverId == config.serverId) return candidate
                AppLogger.warning(
                    "[JellyfinWatchNow] $candidate answered as another Jellyfin server",
                )
            } catch (error: Exception) {
                // Coroutine cancellation has to escape the probe loop; every other failure only
                // moves on to the next address.
                rethrowIfCancelled(error)
                AppLogger.info("[JellyfinWatchNow] $candidate did not answer: ${error.described}")
            }
        }
        return null
    }

    sealed class Failure(message: String) : Exception(message) {
        class Unreachable(val serverName: String?) : Failure(
            "${serverName ?: "The household's Jellyfin server"} isn't answering. " +
                "It can be reached only on the home network for now, so connect to " +
                "that Wi-Fi and try again.",
        )
        class NotInLibrary : Failure(
            "Jellyfin doesn't list this title yet. It appears once Jellyfin has scanned it.",
        )
    }

    /** Where the viewer goes next, as a value the device acts on. */
    sealed class Destination {
        abstract val url: String
        /** Swiftfin opens the item natively. */
        data class Swiftfin(override val url: String) : Destination()
        /** Jellyfin's hosted web client, which deep-links via its route. */
        data class Web(override val url: String) : Destination()
    }

    /**
     * Whether a household member still needs the guided Swiftfin setup before
     * Watch Now can work: true when Swiftfin is not installed, when there is no
     * Swiftfin user id, or when the member is not signed in here.
     */
    fun needsGuidedSetup(
        isHouseholdMember: Boolean,
        swiftfinInstalled: Boolean,
        swiftfinUserId: String?,
        signedInHere: Boolean,
    ): Boolean =
        isHouseholdMember &&
            (!swiftfinInstalled || swiftfinUserId == null || !signedInHere)

    /**
     * What gates a household member before Watch Now: no Jellyfin user given
     * by the owner (and no access of their own), a guided setup still
     * pending, or nothing.
     */
    enum class MemberGate { OPEN, GUIDED_SETUP, NO_JELLYFIN_USER }

    fun memberGate(
        isHouseholdMember: Boolean,
        swiftfinInstalled: Boolean,
        standing: JellyfinUserLinkServerClient.Standing?,
        signedInHere: Boolean,
    ): MemberGate = when {
        // A member who has neither a Jellyfin user nor access of their own is stopped here, before
        // the setup check. Otherwise a null user id would send them into a guided setup they
        // cannot finish.
        isHouseholdMember && standing != null && standing.jellyfinUserId == null &&
            !standing.hasAccess -> MemberGate.NO_JELLYFIN_USER
        // A null standing also counts as having no Swiftfin user id, so it leads to guided setup
        // and not to NO_JELLYFIN_USER.
        needsGuidedSetup(
            isHouseholdMember = isHouseholdMember,
            swiftfinInstalled = swiftfinInstalled,
            swiftfinUserId = standing?.jellyfinUserId,
            signedInHere = signedInHere,
        ) -> MemberGate.GUIDED_SETUP
        else -> MemberGate.OPEN
    }

    /**
     * For a series, the item is replaced with what [nextUp] answers for it
     * (given the reachable base and the series id). Best effort: a failed
     * lookup keeps the series.
     */
    suspend fun destination(
        itemId: String,
        isSeries: Boolean,
        config: JellyfinConfig,
        swiftfinUserId: String?,
        swiftfinInstalled: Boolean,
        http: MediaHttp,
        nextUp: (suspend (String, String) -> String?)? = null,
    ): Destination {
        // An item id that cannot go into a URL is reported as not in the library, before any
        // network probe is spent.
        if (!isLinkableId(itemId)) throw Failure.NotInLibrary()
        val base = reachableBase(config, http)
            ?: throw Failure.Unreachable(config.serverName)

        var target = itemId
        if (isSeries && nextUp != null) {
            try {
                // NextUp gets the reachable base rather than the stored link, so it asks the same
                // server the viewer will open.
                val episode = nextUp(base, itemId)
                // An unusable or missing episode id keeps the series as the target instead of
                // failing.
                if (episode != null && isLinkableId(episode)) target = episode
            } catch (error: Exception) {
                // As in the probe loop, cancellation propagates. Any other NextUp failure falls
                // back to opening the series.
                rethrowIfCancelled(error)
                AppLogger.warning(
                    "[JellyfinWatchNow] NextUp failed, opening the series: ${error.described}",
                )
            }
        }

        // Swiftfin is used only when it is installed and has a user. If the server or user id
        // cannot go into a URL, this falls through to the web client.
        if (swiftfinInstalled && swiftfinUserId != null) {
            swiftfinUrl(config.serverId, swiftfinUserId, target)?.let {
                return Destination.Swiftfin(it)
            }
        }
        // The web link is rejected only when the base or server id does not parse. The target was
        // already checked to be linkable.
        val web = webUrl(base, config.serverId, target) ?: throw Failure.NotInLibrary()
        return Destination.Web(web)
    }
}
