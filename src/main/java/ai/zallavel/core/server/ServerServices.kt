package ai.zallavel.core.server

import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.tmdb.TMDBClient

/** The server wiring: network, typed clients, and the per-install identity they need. */
class ServerServices(
    http: OrgoHttp,
    auth: AuthRepository,
    private val identity: InstallIdentity,
    val clientInfo: ClientInfo,
    syncStore: KeyValueStore,
    isConnected: () -> Boolean,
    deviceNoun: String,
    buildKind: String,
) {
    /**
     * The proxy and the TMDb client are built alongside the transport. TMDb calls go through the
     * shared transport, so they use the same auth and connectivity check.
     */
    val transport = ServerTransport(http, auth, isConnected)
    val proxy = ProxyClient(http, isConnected, deviceNoun)
    val tmdb = TMDBClient(transport, clientInfo.appVersion)

    // User-bound clients resolve the current user at access time.
    private val userId: () -> String = { identity.currentUserId }

    /** The user plus every household member, without duplicates — the scope list for shared reads. */
    val householdUserIds: List<String> get() = (listOf(identity.currentUserId) + identity.householdIds).distinct()

    /**
     * These clients take no user id, so any user scoping must come from the transport or from the
     * caller.
     */
    val watchlist = WatchlistServerClient(transport, buildKind)
    val deviceState = DeviceStateServerClient(transport)
    val householdProfiles = HouseholdProfileServerClient(transport)
    val episodeRequests = EpisodeSearchRequestServerClient(transport)
    val curatedLists = CuratedListServerClient(transport)
    /**
     * Client and device ids are passed as lambdas, so each read picks up the current clientInfo
     * values; the app version is read once here.
     */
    val pipelineEvents = PipelineEventServerClient(transport, { clientInfo.clientId }, { clientInfo.deviceId }, clientInfo.appVersion)
    val renameHistory = RenameHistoryServerClient(transport, userId)
    val watchProgress = WatchProgressServerClient(transport, userId, syncStore)

    /**
     * Watched status and watch progress take the sync store because they keep local sync state,
     * unlike the other user-bound clients.
     */
    val watchedStatus = WatchedStatusServerClient(transport, userId, { clientInfo.clientId }, syncStore)
    val deviceLink = DeviceLinkService(transport)

    companion object {
        /** The on-device store name for server sync state. */
        const val SYNC_PREFERENCES_NAME = "zallavel.serversync"
    }
}
