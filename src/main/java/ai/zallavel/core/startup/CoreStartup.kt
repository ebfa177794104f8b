package ai.zallavel.core.startup

import ai.zallavel.core.pipeline.watchlist.WatchlistUpdateNotifications
import ai.zallavel.core.pipeline.watchlist.loadItemsOnStart
import ai.zallavel.core.pipeline.watchlist.startPeriodicSync
import ai.zallavel.core.pipeline.watchlist.startPlexCheckTimer
import ai.zallavel.core.pipeline.watchlist.startRetryTimer
import ai.zallavel.core.arr.ArrConfigEnforcer
import ai.zallavel.core.arr.ArrImportReconciler
import ai.zallavel.core.arr.ArrLibraryAudit
import ai.zallavel.core.arr.LibraryHealthModel
import ai.zallavel.core.arr.LibraryRules
import ai.zallavel.core.arr.ProcessingReconcileRenamer
import ai.zallavel.core.arr.ProwlarrAppLinkSource
import ai.zallavel.core.arr.ProwlarrAppLinker
import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.ProwlarrService
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.TrashGuidesService
import ai.zallavel.core.arr.TrashGuides
import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.identity.SecretSealer
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServerClient
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.ActiveMediaServerSync
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.SyncAddFailureMemory
import ai.zallavel.core.media.UrlOpener
import ai.zallavel.core.media.jellyfin.JellyfinConnectionStore
import ai.zallavel.core.media.jellyfin.JellyfinKeychain
import ai.zallavel.core.media.jellyfin.JellyfinSignIn
import ai.zallavel.core.media.mdblist.MDBListService
import ai.zallavel.core.media.plex.PlexAppProbe
import ai.zallavel.core.media.plex.PlexCatchUp
import ai.zallavel.core.media.plex.PlexClientIdentifier
import ai.zallavel.core.media.plex.PlexConfigClient
import ai.zallavel.core.media.plex.PlexDeepLink
import ai.zallavel.core.media.plex.PlexEpisodeIndexCache
import ai.zallavel.core.media.plex.PlexIdentityLinker
import ai.zallavel.core.media.plex.PlexInviteService
import ai.zallavel.core.media.plex.PlexMemberAuth
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexStreamResolver
import ai.zallavel.core.media.plex.PlexTokenSync
import ai.zallavel.core.media.plex.PlexTransport
import ai.zallavel.core.media.plex.PlexWatchHistoryService
import ai.zallavel.core.media.jellyfin.JellyfinIndexServerClient
import ai.zallavel.core.media.jellyfin.JellyfinKnownIdsStore
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.jellyfin.JellyfinPlacementLedger
import ai.zallavel.core.media.jellyfin.JellyfinPlacementSync
import ai.zallavel.core.media.jellyfin.JellyfinSwitch
import ai.zallavel.core.media.jellyfin.MediaServerLifecycle
import ai.zallavel.core.media.jellyfin.PlexLibrarySnapshot
import ai.zallavel.core.media.jellyfin.WatchlistPlexCheck
import ai.zallavel.core.media.jellyfin.JellyfinQuickConnectServerClient
import ai.zallavel.core.media.jellyfin.JellyfinUserLinkServerClient
import ai.zallavel.core.media.jellyfin.MediaLibraryKeys
import ai.zallavel.core.media.jellyfin.SonarrSeriesIds
import ai.zallavel.core.media.jellyfin.SonarrService as JellyfinSonarrSeries
import ai.zallavel.core.media.plex.PlexIndexFingerprint
import ai.zallavel.core.media.plex.PlexRemovalTracker
import ai.zallavel.core.notifications.DailyHighlightScheduler
import ai.zallavel.core.notifications.DailyHighlightShownStore
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.notifications.ServerDailyHighlightSource
import ai.zallavel.core.pipeline.CloudKitHealthMonitor
import ai.zallavel.core.pipeline.DeviceStateCloudKitManager
import ai.zallavel.core.pipeline.InstallHousehold
import ai.zallavel.core.pipeline.PipelineStatusEngine
import ai.zallavel.core.pipeline.PlacedFileLedger
import ai.zallavel.core.pipeline.RecentlyViewedService
import ai.zallavel.core.pipeline.SearchingStateManager
import ai.zallavel.core.pipeline.TMDBOriginalLanguages
import ai.zallavel.core.pipeline.WatchlistCloudKitManager
import ai.zallavel.core.pipeline.WatchlistSettingsStore
import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.core.pipeline.polling.start
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.startPlexCheckTimer
import ai.zallavel.core.pipeline.watchlist.stopPlexCheckTimer
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.Session
import ai.zallavel.core.net.SettingsRepository
import ai.zallavel.core.network.InterfaceProbe
import ai.zallavel.core.network.NetworkMonitor
import ai.zallavel.core.network.NetworkPathProbe
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.pipeline.WatchProgressCache
import ai.zallavel.core.pipeline.WatchedStatusCache
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SealedSecureStore
import ai.zallavel.core.server.ServerServices
import ai.zallavel.core.settings.FolderPicker
import ai.zallavel.core.settings.SettingsServerSync
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.analytics.AnalyticsManager
import ai.zallavel.core.discover.DiscoverSearchOrchestrator
import ai.zallavel.core.feedback.FeedbackClient
import ai.zallavel.core.feedback.FeedbackOutbox
import ai.zallavel.core.feedback.NowlarkForms
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.tmdb.TMDBContentCache
import ai.zallavel.core.tmdb.TMDBDetailCache
import ai.zallavel.core.tmdb.TMDBGenreStore
import ai.zallavel.core.tmdb.TMDBImageCache
import ai.zallavel.core.viewmodels.DetailSource
import ai.zallavel.core.viewmodels.DetailViewModel
import ai.zallavel.core.viewmodels.PlexClearLogoSource
import ai.zallavel.core.viewmodels.PlexServerRef
import ai.zallavel.core.viewmodels.SeasonDetailViewModel
import ai.zallavel.core.viewmodels.ServerSeasonPipelineEvents
import ai.zallavel.core.viewmodels.TitleLogo
import ai.zallavel.core.viewmodels.TitleLogoDecoder
import ai.zallavel.core.viewmodels.TitleLogoStore
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.household.includes
import ai.zallavel.core.net.Tier
import ai.zallavel.core.rename.AppRenamerEngine
import ai.zallavel.core.rename.AudioHealthCheck
import ai.zallavel.core.rename.FolderAccessPicker
import ai.zallavel.core.rename.ImportPicker
import ai.zallavel.core.rename.MediaAssetProbe
import ai.zallavel.core.rename.RenamePasteboard
import ai.zallavel.core.rename.RenameProcessingService
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.watcher.WatcherService
import ai.zallavel.core.rename.FileTrasher
import ai.zallavel.core.rename.HistoryStore
import ai.zallavel.core.rename.NSWorkspaceSeam
import ai.zallavel.core.rename.OpenAIClient
import ai.zallavel.core.rename.StatisticsStore
import ai.zallavel.core.rename.SubtitleServiceSeam
import ai.zallavel.core.subtitles.SubtitleRetryQueue
import ai.zallavel.core.subtitles.SubtitleWatchlistSeries
import ai.zallavel.core.rename.MediaType
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.map

/**
 * What the host app hands in: the platform parts the library cannot make for itself.
 *
 * [stores] opens one named key-value store per name (the library's classes each clear their
 * own store, so they must not share one); [dataFolder] holds the library's files (logs, caches).
 */
class CorePlatform(
    val stores: (name: String) -> KeyValueStore,
    val sealer: SecretSealer,
    val notifier: Notifier,
    val loginItem: LoginItem,
    val dataFolder: File,
    val folderPicker: FolderPicker? = null,
    /** How the library finds out whether the device is online; the JDK's interfaces by default. */
    val networkProbe: NetworkPathProbe = InterfaceProbe,
    /** Opens Plex and Jellyfin app links; without one, links are not opened. */
    val urlOpener: UrlOpener? = null,
    /** Whether the Plex app is installed; without one, it counts as not installed. */
    val plexAppProbe: PlexAppProbe = PlexAppProbe { false },
    /** Decodes title-logo PNGs for the detail screen; the JDK's image reader unless the app hands in its own. */
    val titleLogoDecoder: TitleLogoDecoder = object : TitleLogoDecoder {
        // runCatching turns any decode error into null, and ImageIO.read returns null for unknown
        // formats. The height check avoids dividing by zero; a 500×125 logo gives a ratio of 4.0.
        override fun make(bytes: ByteArray): TitleLogo? = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?.takeIf { it.height > 0 }?.let { TitleLogo(bytes, it.width.toDouble() / it.height) }
    },
    /** Rename: moves replaced or rejected files to the host's trash; without it they stay in place. */
    val trasher: FileTrasher? = null,
    /** Rename: reveals files in the host's file viewer; with [importPicker] it makes the batch renamer available. */
    val fileRevealer: NSWorkspaceSeam? = null,
    /** Rename: the subtitle download service; without it nothing is downloaded or retried. */
    val subtitleService: SubtitleServiceSeam? = null,
    /** Rename: the file importer of the batch renamer. */
    val importPicker: ImportPicker? = null,
    /** Rename: the pasteboard the renamer copies names to. */
    val pasteboard: RenamePasteboard? = null,
    /** Rename: asks the person for access to a folder. */
    val folderAccessPicker: FolderAccessPicker? = null,
)

/**
 * The build's own facts and where the servers live. Each outside host has its own URL here,
 * defaulting to today's, so a run can point it elsewhere (the example points all at local servers).
 */
data class CoreSettings(
    /** The backend's base URL (the proxy and every `v1/...` path hang off it). */
    val backendBaseUrl: String,
    /** The build's proxy key, sent on token exchange and sign-in. */
    val proxyKey: String,
    val appVersion: String,
    /** "macos" or "ios", as the backend records it. */
    val platform: String = "macos",
    /** The name the account's session list shows for this device. */
    val deviceName: String = "ZallaVel",
    /** The kind of computer, named in offline messages. */
    val deviceNoun: String = "Mac",
    /** "release", "beta" or "debug", sent with the heartbeat. */
    val buildKind: String = "release",
    /** How often the network monitor polls the interfaces. */
    val networkPollMillis: Long = 2_000L,
    /** Where the TRaSH-Guides files are read (raw files, contents listing, git tree); GitHub by default. */
    val trashGuidesRawUrl: String = TrashGuides.BASE_URL,
    val trashGuidesApiUrl: String = TrashGuides.GITHUB_API,
    val trashGuidesTreeUrl: String = TrashGuides.TREE_URL,
    /** plex.tv (Plex sign-in, servers, shares). */
    val plexTvBaseUrl: String = "https://plex.tv",
    /** The MDBList API. */
    val mdblistBaseUrl: String = "https://api.mdblist.com",
    /** Where TMDB title-logo artwork is fetched from (the TMDB image host by default). */
    val tmdbLogoBaseUrl: String = "https://image.tmdb.org/t/p/w500",
    /** The feedback form service's address in a debug build; like [NowlarkForms]' own override, it must be a loopback URL. */
    val feedbackFormsUrl: String? = null,
)

/**
 * The composition root: creates the library's real classes from what the host hands in and
 * sets them going through [SharedAppStartup.performCommonStartup].
 */
class CoreStartup(
    val platform: CorePlatform,
    val settings: CoreSettings,
    /** Owns everything the library launches; the host cancels it to stop the library. */
    val scope: CoroutineScope,
) {
    // ── backend: identity, auth, transport, settings ──
    init {
        // The log file lives in the host's data folder; nothing else points the logger anywhere.
        AppLogger.configure(File(platform.dataFolder, LOG_FOLDER))
    }

    val http = OrgoHttp(settings.backendBaseUrl, settings.appVersion)
    // Each class gets its own named store, as CorePlatform requires, because each one clears its
    // store.
    val identity = InstallIdentity(platform.stores(InstallIdentity.PREFERENCES_NAME))
    val tokens = TokenStore(platform.stores(TokenStore.PREFERENCES_NAME), platform.sealer)
    val accounts = AccountStore(platform.stores(AccountStore.PREFERENCES_NAME), platform.sealer)
    val clientInfo = ClientInfo(identity, platform.stores(ClientInfo.PREFERENCES_NAME), settings.appVersion, settings.platform)
    // The lambda runs on each identity change, so session always follows the latest sign-in rather
    // than the one at start.
    val auth = AuthRepository(http, identity, tokens, settings.proxyKey, accounts, settings.deviceName).also { auth ->
        // A sign-in, sign-out, join, leave or adoption changes who the library acts for.
        auth.onIdentityChanged = { session = auth.session() }
    }
    // Built here, but it does not poll until start() calls monitor.start().
    val monitor = NetworkMonitor(scope, platform.networkProbe, settings.networkPollMillis)
    private val syncStore = platform.stores(ServerServices.SYNC_PREFERENCES_NAME)
    /** The transport, the proxy, TMDB and every typed backend client. */
    val server = ServerServices(
        http, auth, identity, clientInfo, syncStore, { monitor.isConnected.value }, settings.deviceNoun, settings.buildKind,
    )
    val transport = server.transport
    val proxy = server.proxy
    // API keys are sealed in a store of their own, apart from the settings.
    val secureStore = SealedSecureStore(platform.stores(API_KEY_STORE_NAME), platform.sealer)
    val apiKeys = ApiKeyStore(secureStore)
    val settingsStore = SettingsStore(
        platform.stores(SettingsStore.PREFERENCES_NAME), apiKeys, platform.loginItem, platform.notifier,
    ).also { it.folderPicker = platform.folderPicker }
    // A lambda, because deviceStateManager is lazy; reading it here would build it, and load its
    // stores, before sign-in.
    val account = SettingsRepository(http, auth) { deviceStateManager.removedMemberIds }
    // These are read from server on each access rather than stored here.
    val deviceState get() = server.deviceState
    val watchlistServer get() = server.watchlist
    val householdProfiles get() = server.householdProfiles
    val episodeRequests get() = server.episodeRequests
    val pipelineEvents get() = server.pipelineEvents
    val renameHistory get() = server.renameHistory
    val watchProgress get() = server.watchProgress
    val watchedStatus get() = server.watchedStatus
    val deviceLink get() = server.deviceLink
    val household = HouseholdActions(transport, householdProfiles, watchlistServer)
    val settingsSync = SettingsServerSync(
        settingsStore,
        platform.stores(SettingsServerSync.PREFERENCES_NAME),
        { identity.currentUserId },
        { userId -> deviceState.loadUserSettings(userId) },
        { userId, values, stamps, modifiedAt -> deviceState.saveUserSettings(userId, values, modifiedAt, stamps) },
        scope,
    )

    // ── arr: Radarr, Sonarr, Prowlarr and the TRaSH-Guides source ──
    // The *arr server URLs live in the saved connections; the API keys in [secureStore].
    val radarr = RadarrService(secureStore, settings = settingsStore)
    val sonarr = SonarrService(secureStore, settings = settingsStore)
    val prowlarr = ProwlarrService(secureStore)
    val trashGuides = TrashGuidesService()
    init {
        // These are properties of TrashGuides itself, not of this instance, so the last
        // CoreStartup built sets them for every user of TrashGuides.
        TrashGuides.BASE_URL = settings.trashGuidesRawUrl
        TrashGuides.GITHUB_API = settings.trashGuidesApiUrl
        TrashGuides.TREE_URL = settings.trashGuidesTreeUrl
    }
    /** The saved *arr connections, as the Prowlarr app linker reads them. */
    val arrConnections = object : ProwlarrAppLinkSource {
        // Each access parses the saved JSON again, so the linker sees the latest saved connection.
        override val sonarrConnection get() = SonarrConnection.fromJsonString(settingsStore.sonarrConnectionJson)
        override val radarrConnection get() = RadarrConnection.fromJsonString(settingsStore.radarrConnectionJson)
        override val prowlarrConnection get() = ProwlarrConnection.fromJsonString(settingsStore.prowlarrConnectionJson)
        override val isDemoMode get() = settingsStore.isDemoMode
    }
    // The Sonarr key is looked up when needed, not captured at construction.
    val prowlarrLinker = ProwlarrAppLinker(arrConnections, prowlarr, radarr, { sonarr.getAPIKey(it) }, scope)
    // ── media: Plex, Jellyfin, MDBList, the active media server ──
    val mediaHousehold = object : MediaHousehold {
        // Once bootstrap sets session, it wins over the stored identity; before that, identity
        // answers.
        override val userId: String get() = session?.userId ?: identity.currentUserId
        override val ownerUserId: String? get() = session?.householdOwnerId ?: identity.householdOwnerId
        override val isHouseholdOwner: Boolean get() = session?.ownsHousehold ?: identity.ownsHousehold
        override val clientId: String get() = clientInfo.clientId
    }
    // Media server secrets are sealed in their own store, apart from the *arr API keys.
    private val mediaSecure = SealedSecureStore(platform.stores("zallavel.media.secure"), platform.sealer)
    val mediaHttp = MediaHttp()
    val activeMediaServer = ActiveMediaServerStore(platform.stores("zallavel.media.active"))
    val activeMediaServerClient = ActiveMediaServerClient(http) { auth.currentToken() }
    val plexClientIdentifier = PlexClientIdentifier(platform.stores("zallavel.media.plexclient"))
    val plexTransport = PlexTransport(mediaHttp, activeMediaServer)
    val plexConfig = PlexConfigClient(transport)
    val plexTokenSync = PlexTokenSync(mediaSecure, platform.stores("zallavel.media.plexsync"), plexConfig, mediaHousehold, activeMediaServer)
    // The token is chosen on each request: the best available one, falling back to the server auth
    // token.
    val plexService = PlexService(
        plexTransport, plexClientIdentifier, scope, { plexTokenSync.bestAvailableToken() ?: plexTokenSync.getServerAuthToken() },
        { plexTokenSync.serverInfoWithFallback()?.machineId }, settings.plexTvBaseUrl,
    )
    // Without a host opener, every link open reports false.
    val plexDeepLink = PlexDeepLink(
        plexTransport, plexTokenSync, mediaHousehold, plexClientIdentifier,
        platform.urlOpener ?: object : UrlOpener { override fun open(url: String) = false }, platform.plexAppProbe,
        plexTvBaseUrl = settings.plexTvBaseUrl,
    )
    val plexMemberAuth = PlexMemberAuth(
        plexTransport, plexTokenSync, plexDeepLink, PlexIdentityLinker(transport), plexClientIdentifier,
        platform.stores("zallavel.media.plexauth"), scope, settings.plexTvBaseUrl,
    )
    // tmdb is assigned after construction through also.
    val plexWatchHistory = PlexWatchHistoryService(
        plexService, platform.stores("zallavel.media.plexhistory"), activeMediaServer, mediaHousehold, watchedStatus, watchProgress, scope,
    ).also { it.tmdb = server.tmdb }
    // The watched and progress caches playback reads; the pipeline uses the same two.
    val watchedCache = WatchedStatusCache(platform.stores("zallavel.media.watchedcache")) { watchedStatus }
    // Reads watched keys from watchedCache, which is why that cache is built first.
    val watchProgressCache = WatchProgressCache(platform.stores("zallavel.media.progresscache"), { watchProgress }, { watchedCache.watchedKeys.value })
    val plexStreamResolver = PlexStreamResolver(
        plexTransport, plexDeepLink, plexTokenSync, plexClientIdentifier, watchProgressCache, settings.platform, settings.plexTvBaseUrl,
    )
    val plexInvites = PlexInviteService(plexService, plexTransport, plexClientIdentifier, settings.platform, settings.plexTvBaseUrl.trimEnd('/') + "/")
    val plexCatchUp = PlexCatchUp(scope, activeMediaServer, mediaHousehold, plexService, plexTransport, plexWatchHistory, File(platform.dataFolder, "plex"))
    val jellyfinKeychain = JellyfinKeychain(mediaSecure)
    val jellyfinConnections = JellyfinConnectionStore(platform.stores("zallavel.media.jellyfin"))
    val jellyfinSignIn = JellyfinSignIn(mediaHttp, jellyfinKeychain, jellyfinConnections)
    // deviceStateManager is passed as a lambda so the lazy manager is not built here.
    val mdblist = MDBListService(
        mediaHttp, apiKeys, SyncAddFailureMemory(platform.stores("zallavel.media.mdblist")), scope, { deviceStateManager },
        baseUrl = settings.mdblistBaseUrl, settings = settingsStore,
    )

    // ── tmdb, lists, discover, view models, notifications, feedback, analytics ──
    val tmdb get() = server.tmdb
    val tmdbContentCache = TMDBContentCache(platform.stores("zallavel.tmdb.content"))
    val tmdbDetailCache = TMDBDetailCache(File(platform.dataFolder, "TMDBDetails"))
    // One OkHttpClient serves images, title logos, detail views and feedback, so they share a
    // connection pool.
    val tmdbHttp = OkHttpClient()
    val tmdbImageCache = TMDBImageCache(File(platform.dataFolder, "TMDBImages"), tmdbHttp)
    val tmdbGenres = TMDBGenreStore(tmdb, { settingsStore.isDemoMode }, scope)
    val titleLogoStore = TitleLogoStore(tmdbHttp, platform.titleLogoDecoder)
    val curatedLists get() = server.curatedLists
    val curatedListStore = CuratedListStore(
        curatedLists, { settingsStore.isDemoMode }, platform.stores("zallavel.lists"), { mediaHousehold.userId }, scope,
    )
    val curatedLookup = CuratedLookup(tmdb, curatedLists) { settingsStore.isDemoMode }
    val discoverSearch = DiscoverSearchOrchestrator(tmdb, scope)
    val notificationCenter = NotificationCenterService(settingsStore, platform.notifier)
    // The form URL override applies only when feedbackFormsUrl is set; otherwise the client uses
    // its default address.
    val feedbackOutbox = FeedbackOutbox(
        settings.feedbackFormsUrl?.let { url -> FeedbackClient(tmdbHttp) { NowlarkForms.baseUrl(settings.buildKind == "debug", url) } }
            ?: FeedbackClient(tmdbHttp),
        File(platform.dataFolder, FeedbackOutbox.DIRECTORY_NAME), platform.stores(FeedbackOutbox.PREFERENCES_NAME), scope,
    )
    // os.version is read once; a missing property becomes an empty string.
    val analytics = AnalyticsManager(
        transport, settingsStore, { clientInfo.clientId }, settings.appVersion, settings.platform,
        System.getProperty("os.version").orEmpty(), settings.buildKind, scope,
    )

    /** The household's pipeline events as a season screen reads them. */
    val seasonPipelineEvents = ServerSeasonPipelineEvents(pipelineEvents) { session?.readIds ?: listOf(identity.currentUserId) }

    /** The Plex clear logo a detail screen falls back on: the deep link's server and the token sync's rating keys. */
    val plexClearLogo = object : PlexClearLogoSource {
        override suspend fun ensureServerResolved() = plexDeepLink.ensureServerResolved()?.let { PlexServerRef(it.serverBase, it.token) }
        override fun ratingKey(tmdbId: Int) = plexTokenSync.ratingKey(tmdbId)
    }

    /** A detail screen's view model, on the start's TMDB client, caches and logo store. */
    fun detailViewModel(source: DetailSource, screenScope: CoroutineScope = scope, plexClearLogo: PlexClearLogoSource? = this.plexClearLogo) =
        DetailViewModel(source, tmdb, screenScope, tmdbDetailCache, titleLogoStore, plexClearLogo, tmdbHttp, settings.tmdbLogoBaseUrl)

    /** The Plex episode indexes season screens have resolved, kept per show. */
    val plexEpisodeIndex = PlexEpisodeIndexCache(platform.stores("zallavel.media.plexepisodeindex"))

    /** Opened once: every season screen shares it. */
    private val seasonStore = platform.stores("zallavel.viewmodels.season")

    /** A season screen's view model: TMDB's episodes, the household's events and which episodes the Plex library holds. */
    fun seasonDetailViewModel(
        seriesId: Int, seriesTitle: String, seasonNumber: Int, seasonName: String? = null, posterPath: String? = null,
        watchlistItemId: String? = null, sonarrId: Int? = null, screenScope: CoroutineScope = scope,
    ) = SeasonDetailViewModel(
        seriesId, seriesTitle, seasonNumber, seasonName, posterPath, watchlistItemId, sonarrId, tmdb, screenScope,
        seasonStore, seasonPipelineEvents, plexEpisodeIndex, plexService, watchlistCloudKit,
        { mediaHousehold.isHouseholdOwner },
    )

    // ── pipeline: the watchlist service and the stores it shares with polling ──
    // Joined by status polling, which cannot start without it: each holds the other. Built on
    // first use (the loop's start, after sign-in), since their stores load from the backend.
    val pipelineHousehold by lazy {
        InstallHousehold(identity, clientInfo, household, settings.deviceName)
    }
    val deviceStateManager by lazy {
        DeviceStateCloudKitManager(deviceState, platform.stores("zallavel.pipeline.devicestate"), pipelineHousehold, scope)
    }
    val watchlistCloudKit by lazy {
        WatchlistCloudKitManager(watchlistServer, pipelineHousehold, platform.stores("zallavel.pipeline.watchlist"), scope)
    }
    /** Files placed for watchlist items, until the media server shows them. */
    val placedFileLedger = PlacedFileLedger(platform.stores("zallavel.pipeline.placedfiles"))
    val recentlyViewed = RecentlyViewedService(platform.stores("zallavel.pipeline.recentlyviewed"))
    val watchlistSettings by lazy {
        WatchlistSettingsStore(settingsStore, deviceStateManager)
    }
    val pipelineEngine by lazy {
        PipelineStatusEngine(
            platform.stores("zallavel.pipeline.engine"), pipelineEvents, notificationCenter, pipelineHousehold, settingsStore, monitor,
            activeMediaServer, CloudKitHealthMonitor(), { watchlistCloudKit }, { deviceStateManager }, scope,
        )
    }
    val jellyfinIndexServer by lazy {
        JellyfinIndexServerClient(http) { auth.currentToken() }
    }
    val mediaLibraryKeys by lazy {
        MediaLibraryKeys(activeMediaServer, plexTokenSync, jellyfinIndexServer, watchlistCloudKit)
    }
    val watchlist by lazy {
        // Polling is built inside this lazy block and handed the new service as a parameter.
        // Reading the watchlist property from newStatusPolling would re-enter this initializer.
        WatchlistService(
            pipelineHousehold, watchlistSettings, watchlistCloudKit, deviceStateManager, pipelineEngine, pipelineEvents, watchedStatus,
            radarr, sonarr, mdblist, plexService, plexTokenSync, PlexRemovalTracker(platform.stores("zallavel.pipeline.plexremoval")),
            plexWatchHistory, mediaLibraryKeys, activeMediaServer, SearchingStateManager(), settingsStore, monitor,
            platform.stores("zallavel.pipeline.watchlistservice"), File(platform.dataFolder, "watchlist"), scope,
            tmdb, WatchlistUpdateNotifications(notificationCenter, pipelineHousehold),
        ).also { it.statusPollingService = newStatusPolling(it) }
    }

    // ── pipeline/polling: status polling and the Jellyfin library it gates episodes with ──
    /** Opened once: the library and the switch's placement ledger read and write the one store. */
    private val jellyfinLibraryStore = platform.stores(JELLYFIN_LIBRARY_STORE_NAME)
    // jellyfinKnownIds is declared below, but it is lazy too, so declaration order does not
    // matter.
    val jellyfinLibrary by lazy {
        JellyfinLibraryService(
            scope, activeMediaServer, jellyfinConnections, jellyfinKeychain, mediaHttp, jellyfinLibraryStore,
            mediaHousehold, mediaLibraryKeys, jellyfinKnownIds,
            // The library reads series ids and paths; the start's Sonarr service answers from the saved connection.
            object : JellyfinSonarrSeries {
                // With no saved Sonarr connection the list is empty.
                override suspend fun fetchAllSeries() = SonarrConnection.fromJsonString(settingsStore.sonarrConnectionJson)
                    ?.let { c -> sonarr.fetchAllSeries(c).map { SonarrSeriesIds(it.path, it.tmdbId, it.tvdbId) } }.orEmpty()
            },
            jellyfinIndexServer, PlexIndexFingerprint(platform.stores("zallavel.media.fingerprint")), watchlistCloudKit,
            JellyfinUserLinkServerClient(http) { auth.currentToken() }, JellyfinQuickConnectServerClient(http) { auth.currentToken() },
            watchedStatus, JellyfinPlacementSync(watchProgress), plexWatchHistory,
        )
    }
    // ── media: the switch between Plex and Jellyfin, and each server's background work ──
    val jellyfinKnownIds by lazy { JellyfinKnownIdsStore(File(platform.dataFolder, "jellyfin")) }
    val jellyfinSwitch by lazy {
        JellyfinSwitch(
            mediaHttp, jellyfinKeychain, activeMediaServerClient, activeMediaServer, jellyfinConnections, jellyfinKnownIds,
            // The library keeps its placement ledger in its own store; the switch's epochs must land there.
            JellyfinPlacementLedger(jellyfinLibraryStore), mediaHousehold, plexService, plexCatchUp,
            JellyfinPlacementSync(watchProgress), { PlexLibrarySnapshot.readLive(plexService, plexTransport) }, { jellyfinLibrary.sonarrKnownIds() },
        )
    }
    val mediaLifecycle by lazy {
        // The watchlist's Plex check timer is started and stopped with Plex.
        val plexCheck = object : WatchlistPlexCheck {
            override fun startPlexCheckTimer() = watchlist.startPlexCheckTimer()
            override fun stopPlexCheckTimer() = watchlist.stopPlexCheckTimer()
        }
        MediaServerLifecycle(
            scope, activeMediaServer,
            MediaServerLifecycle.Hooks.live(
                activeMediaServer, plexCheck, plexWatchHistory, plexService, plexCatchUp, jellyfinLibrary,
            ) { settingsStore.hasCompletedOnboarding },
            watchlistCloudKit, activeMediaServerClient,
        )
    }
    private val pollingDefaults by lazy {
        platform.stores(StatusPollingService.PREFERENCES_NAME)
    }
    /** Built together with [watchlist], which holds it. */
    val statusPolling: StatusPollingService get() = watchlist.statusPollingService

    // Polling's jobs share plain state fields, so they run one at a time on their own lane of the scope.
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun newStatusPolling(watchlist: WatchlistService) = StatusPollingService(
        watchlist, radarr, sonarr, plexService, jellyfinLibrary, mdblist, deviceStateManager, watchlistCloudKit, pipelineEngine,
        pipelineHousehold, episodeRequests, watchedStatus, renameHistory, notificationCenter, activeMediaServer, watchlist.tmdbClient,
        settingsStore, pollingDefaults, TMDBOriginalLanguages(pollingDefaults), File(platform.dataFolder, "polling"),
        CoroutineScope(scope.coroutineContext + Dispatchers.Default.limitedParallelism(1)),
    )

    // ── rename: history, statistics, AI client, engine, processing, renamer, watcher, subtitle retries ──
    val renameHistoryStore = HistoryStore(File(platform.dataFolder, RENAME_FOLDER), settingsStore, renameHistory, platform.fileRevealer)
    val renameStatistics = StatisticsStore(File(platform.dataFolder, RENAME_FOLDER))
    val openAI = OpenAIClient(transport, clientInfo.clientId, settings.appVersion)
    // Without a host trasher, every trash call throws. Under the FileTrasher contract the file
    // then stays in place.
    private val renameTrasher = platform.trasher ?: FileTrasher { throw IOException("no trash on this host") }
    // Null without a subtitle service. The series lambda builds the watchlist on first call and
    // passes every non-movie item.
    val subtitleRetry = platform.subtitleService?.let { service ->
        SubtitleRetryQueue(File(platform.dataFolder, RENAME_FOLDER), service, settingsStore, renameTrasher, watchlistSeries = {
            watchlist.items.filter { it.mediaType != MediaType.movie }.map { SubtitleWatchlistSeries(it.title, it.tmdbId) }
        })
    }
    // The engine receives the host trasher itself, which is null when the host hands in none.
    val renameEngine = AppRenamerEngine(
        tmdb, openAI, settingsStore, sonarrService = sonarr, radarrService = radarr,
        mediaProbe = MediaAssetProbe.shared, fileTrasher = platform.trasher,
    )
    val renameProcessing = RenameProcessingService(
        renameEngine, settingsStore, renameHistoryStore, renameStatistics, renameTrasher, File(platform.dataFolder, RENAME_FOLDER),
        radarrService = radarr, sonarrService = sonarr, plexService = plexService,
        subtitleService = platform.subtitleService, subtitleRetryQueue = subtitleRetry, placedFileLedger = placedFileLedger,
        audioHealthCheck = AudioHealthCheck,
    )
    /** The batch renamer; null when the host hands in no importer or file viewer. */
    val renamer = if (platform.importPicker != null && platform.fileRevealer != null) RenamerCoordinator(
        renameEngine, renameProcessing, renameHistoryStore, settingsStore, renameStatistics, notificationCenter,
        platform.importPicker, platform.fileRevealer, renameTrasher, platform.pasteboard, platform.folderAccessPicker, analytics,
    ) else null
    /** The plan the watcher is gated on; read from the entitlement at start and when the host says it changed. */
    @Volatile private var renameTier: Tier = Tier.Free
    val watcher = WatcherService(
        renameProcessing, renamer, renameHistoryStore, settingsStore, notificationCenter, platform.notifier,
        platform.stores(WATCHER_STORE_NAME), renameTrasher, File(platform.dataFolder, RENAME_FOLDER),
        { renameTier.includes(TierCapability.FolderWatcher) }, analytics = analytics,
    )

    // ── notifications: the Daily Highlight, from the day's renames ──
    val dailyHighlight = DailyHighlightScheduler(
        scope, settingsStore, notificationCenter, platform.stores("zallavel.notifications.highlight"),
        ServerDailyHighlightSource(
            { mediaHousehold.isHouseholdOwner }, { plexService.isIntegrationConnected }, { activeMediaServer.current.displayName },
            { mediaHousehold.ownerUserId ?: mediaHousehold.userId }, { clientInfo.clientId }, { pipelineHousehold.householdUserIds.toList() },
            { deviceStateManager.dismissedSyncItemKeys }, { watchlist.items.map { it.tmdbId to it.genres } },
            watchlistServer, renameHistory, pipelineEvents, { openAI }, { tmdbDetailCache },
            DailyHighlightShownStore(platform.stores("zallavel.notifications.highlightshown")),
        ),
    )

    // ── arr: the library health card, renaming new imports through the rename processing ──
    val libraryHealth = LibraryHealthModel(
        settingsStore,
        ArrConfigEnforcer(platform.stores(ARR_GUARD_STORE_NAME), File(platform.dataFolder, "ArrBackups")),
        ArrLibraryAudit(settingsStore, LibraryRules.shared),
        ArrImportReconciler(ProcessingReconcileRenamer(renameProcessing), settingsStore, platform.stores(ARR_RECONCILE_STORE_NAME)),
        LibraryRules.shared,
        tmdb,
        instances = { LibraryHealthModel.instances(arrConnections.sonarrConnection, arrConnections.radarrConnection, sonarr, radarr) },
    )

    /** The session the bootstrap signed in with; null until it has run. */
    @Volatile var session: Session? = null
        private set

    /**
     * Starts the network monitor and runs the common start. The bootstrap signs in (or mints the
     * device token) and starts the settings sync; when offline it runs once the network returns.
     */
    suspend fun start() {
        // The monitor starts first so the common start can wait for the network before running the
        // bootstrap.
        monitor.start()
        SharedAppStartup.performCommonStartup(http, monitor, scope) { bootstrap() }
    }

    /**
     * The host calls this when the person's plan may have changed (a purchase, a restore, an
     * expiry): the watcher's gate reads the new entitlement and the watcher re-applies its settings.
     */
    suspend fun planChanged() {
        // The tier is read before the watcher re-applies its settings, so it gates on the new
        // plan.
        readPlan()
        watcher.planChanged()
    }

    private suspend fun readPlan() {
        // Any failure, offline included, falls back to Free.
        renameTier = runCatching { account.entitlement().tier }.getOrDefault(Tier.Free)
    }

    private suspend fun bootstrap() {
        // ── backend ──
        session = auth.ensureSignedIn().also { AppLogger.info("Signed in as ${it.userId}") }
        // Started after sign-in, so it loads and saves under the signed-in user.
        settingsSync.start()
        // ── arr: keep Prowlarr's Applications linked whenever the saved connections change ──
        prowlarrLinker.start(settingsStore.revision.map {
            Triple(arrConnections.prowlarrConnection, arrConnections.radarrConnection, arrConnections.sonarrConnection)
        })
        // ── tmdb: resend feedback left in the outbox, fetch the genre list ──
        feedbackOutbox.start(monitor.isConnected)
        dailyHighlight.start()
        tmdbGenres.fetchGenresIfNeeded()
        // ── watchlist: the shared device state, the list, and the watchlist's timers ──
        deviceStateManager.loadAllState()
        // Device state loads before the list, because the watchlist's settings store is built on
        // it.
        watchlist.loadItemsOnStart()
        watchlist.startPeriodicSync()
        watchlist.startRetryTimer()
        watchlist.startPlexCheckTimer()
        // ── pipeline/polling: the status loop (its first turn runs now) ──
        statusPolling.start()
        // ── rename: the watchlist and polling join the renamer once they are built (after sign-in) ──
        renameEngine.watchlistService = watchlist
        // These are wired only after polling has started, since the watchlist and polling exist
        // only after sign-in.
        renameEngine.arrConnections = watchlistSettings
        renameEngine.downloadCompletionLedger = statusPolling.completionLedger
        renameProcessing.arrConnections = watchlistSettings
        renameProcessing.pipelineStatusEngine = pipelineEngine
        watcher.pipelineStatusEngine = pipelineEngine
        renameProcessing.watchlistService = watchlist
        renameProcessing.statusPollingService = statusPolling
        watcher.watchlist = watchlist
        watcher.arrQueueSkipper = statusPolling
        // ── media ──
        ActiveMediaServerSync.refresh(activeMediaServerClient, activeMediaServer, "launch")
        plexTokenSync.fetchServerPlexConfig()
        // Member auth is restored only while Plex is the active server.
        if (activeMediaServer.current.isPlex) plexMemberAuth.restore()
        // Starts the active server's work (Plex restore, timers, watch history, catch-up; or the
        // Jellyfin library) and follows every switch.
        mediaLifecycle.begin()
        mediaLifecycle.beginPeriodicRefresh()
        // ── rename: the watcher on the settings' watch folders (as the plan allows), subtitle sweeps ──
        readPlan()
        // readPlan runs first so the watcher's gate uses the real entitlement rather than Free.
        watcher.start(scope)
        // The first sweep runs at once, then one runs every hour. delay is cancellable, so
        // cancelling the scope ends the loop.
        subtitleRetry?.let { queue -> scope.launch { while (isActive) { queue.run(); delay(SUBTITLE_SWEEP_MILLIS) } } }
        // ── arr: the library health cycle, rerun when the saved settings change ──
        libraryHealth.start(scope, settingsStore.revision)
    }

    private companion object {
        /** The named store the API keys are sealed into. */
        const val API_KEY_STORE_NAME = "zallavel.apikeys"

        /** The arr naming guard's write ledger and the import reconciler's retry counts. */
        const val ARR_GUARD_STORE_NAME = "zallavel.arr.guard"
        const val ARR_RECONCILE_STORE_NAME = "zallavel.arr.reconcile"

        /** The folder under the data folder the log file is written to. */
        const val LOG_FOLDER = "Logs"

        /** The folder under the data folder the rename history, statistics and retry queue live in. */
        const val RENAME_FOLDER = "Rename"

        /** How often the subtitle retry queue sweeps. */
        const val SUBTITLE_SWEEP_MILLIS = 60 * 60 * 1000L

        /** The Jellyfin library's named store, which also holds the placement ledger. */
        const val JELLYFIN_LIBRARY_STORE_NAME = "zallavel.media.jellyfinlibrary"

        /** The named store the folder watcher keeps its settings snapshot in. */
        const val WATCHER_STORE_NAME = "zallavel.watcher"
    }
}
