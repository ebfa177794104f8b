package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.rename.ArrConnectionSettingsSeam
import ai.zallavel.core.rename.CoordinatorArrConnectionSettingsSeam
import ai.zallavel.core.settings.SettingsStore
import java.util.UUID

/**
 * The settings the watchlist and polling read and write ([PipelineWatchlistSettings]): the Arr and
 * MDBList connections and demo mode from [SettingsStore], the dismissals and source attributions
 * from [DeviceStateCloudKitManager] (which syncs them across devices), and the watchlist mirror
 * the views read, kept here.
 *
 * The demo overlay swaps the mirror for the demo items and puts the user's items back at the end.
 */
class WatchlistSettingsStore(
    private val settings: SettingsStore,
    private val deviceState: DeviceStateCloudKitManager,
) : PipelineWatchlistSettings, ArrConnectionSettingsSeam, CoordinatorArrConnectionSettingsSeam {
    private val lock = Any()
    private var mirrored: List<WatchlistItem> = emptyList()
    /** The user's own items while a demo overlay is up; null when none is. */
    private var savedBeforeDemo: List<WatchlistItem>? = null

    /**
     * Setting this while an overlay is up replaces only the shown list; the saved user items stay
     * as they were.
     */
    override var watchlistItems: List<WatchlistItem>
        get() = synchronized(lock) { mirrored }
        set(value) = synchronized(lock) { mirrored = value }

    /** Set while demo data is shown, so no demo item is written to the server. */
    @Volatile
    override var suppressCloudKitSync: Boolean = false

    override val isHubWorkPausedForDemo: Boolean get() = settings.isDemoMode

    /**
     * Saves only when no overlay is up yet, so a repeated begin or a following showDemoWatchlist
     * keeps the first saved list.
     */
    override fun beginDemoWatchlistOverlay(ids: Iterable<UUID>) {
        synchronized(lock) {
            // The ids about to be added are demo items, so they are never part of what comes back.
            if (savedBeforeDemo == null) savedBeforeDemo = mirrored.filter { it.id !in ids }
        }
        // Set outside the lock; @Volatile makes the new value visible to readers on other threads.
        suppressCloudKitSync = true
    }

    override fun showDemoWatchlist(demoItems: List<WatchlistItem>) {
        synchronized(lock) {
            // Without a prior begin, the whole mirror is saved, and no demo ids are filtered out.
            if (savedBeforeDemo == null) savedBeforeDemo = mirrored
            mirrored = demoItems
        }
        suppressCloudKitSync = true
    }

    override fun endDemoWatchlistOverlay(): List<WatchlistItem>? {
        val restored = synchronized(lock) {
            // With no overlay up, this returns null and leaves both the mirror and the sync flag
            // untouched.
            val saved = savedBeforeDemo ?: return null
            savedBeforeDemo = null
            mirrored = saved
            saved
        }
        // Sync resumes only after the user's own items are back in the mirror.
        suppressCloudKitSync = false
        return restored
    }

    /**
     * Parsed again from the stored JSON on every read; nothing is cached here.
     */
    override val radarrConnection: RadarrConnection?
        get() = RadarrConnection.fromJsonString(settings.radarrConnectionJson)
    override val sonarrConnection: SonarrConnection?
        get() = SonarrConnection.fromJsonString(settings.sonarrConnectionJson)

    /** The user's own servers; hub work checks [isHubWorkPausedForDemo] before using them. */
    override val realRadarrConnection: RadarrConnection? get() = radarrConnection
    /**
     * The same value as [sonarrConnection]; demo mode does not swap it here.
     */
    override val realSonarrConnection: SonarrConnection? get() = sonarrConnection

    override val mdblistConnection: MDBListConnection?
        get() = MDBListConnection.fromJson(settings.mdblistConnectionJson)

    /**
     * Nothing is kept here; every read and write goes straight to deviceState.
     */
    override var dismissedSyncItemKeys: Set<String>
        get() = deviceState.dismissedSyncItemKeys
        set(value) {
            deviceState.dismissedSyncItemKeys = value
        }

    override fun dismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int?) =
        deviceState.dismissSyncItem(tmdbId, mediaType, tvdbId)

    override fun undismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int?) =
        deviceState.undismissSyncItem(tmdbId, mediaType, tvdbId)

    override fun isSyncItemDismissed(tmdbId: Int, mediaType: String): Boolean =
        deviceState.isSyncItemDismissed(tmdbId, mediaType)

    override fun isSyncItemDismissedByTvdb(tvdbId: Int, mediaType: String): Boolean =
        deviceState.isSyncItemDismissedByTvdb(tvdbId, mediaType)

    override fun isSyncItemDismissedForServerImport(tmdbId: Int, mediaType: String): Boolean =
        deviceState.isSyncItemDismissedForServerImport(tmdbId, mediaType)

    override fun isSyncItemDismissedByTvdbForServerImport(tvdbId: Int, mediaType: String): Boolean =
        deviceState.isSyncItemDismissedByTvdbForServerImport(tvdbId, mediaType)

    override fun consumeSourceAttribution(tmdbId: Int, mediaType: String): String? =
        deviceState.consumeSourceAttribution(tmdbId, mediaType)
}
