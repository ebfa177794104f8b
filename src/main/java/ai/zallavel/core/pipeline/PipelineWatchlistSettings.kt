/*
 * Declares the watchlist state a pipeline reads and writes: the item list, a demo overlay, Radarr,
 * Sonarr and MDBList connections, and dismissal of sync items by key.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.media.mdblist.MDBListConnection
import java.util.UUID

interface PipelineWatchlistSettings {
    var watchlistItems: List<WatchlistItem>
    var suppressCloudKitSync: Boolean
    val isHubWorkPausedForDemo: Boolean
    /**
     * The demo overlay takes item ids when it begins, then demo items to show, and its end returns
     * a nullable list of items.
     */
    fun beginDemoWatchlistOverlay(ids: Iterable<UUID>)
    fun showDemoWatchlist(demoItems: List<WatchlistItem>)
    fun endDemoWatchlistOverlay(): List<WatchlistItem>?
    val radarrConnection: RadarrConnection?
    val sonarrConnection: SonarrConnection?
    val realRadarrConnection: RadarrConnection?
    val realSonarrConnection: SonarrConnection?
    val mdblistConnection: MDBListConnection?
    var dismissedSyncItemKeys: Set<String>
    /**
     * tvdbId defaults to null, so callers can pass only tmdbId and mediaType.
     */
    fun dismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int? = null)
    fun undismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int? = null)
    fun isSyncItemDismissed(tmdbId: Int, mediaType: String): Boolean
    /**
     * Dismissal checks come in tmdb and tvdb forms, each with a separate ForServerImport variant.
     */
    fun isSyncItemDismissedByTvdb(tvdbId: Int, mediaType: String): Boolean
    fun isSyncItemDismissedForServerImport(tmdbId: Int, mediaType: String): Boolean
    fun isSyncItemDismissedByTvdbForServerImport(tvdbId: Int, mediaType: String): Boolean
    /**
     * The return type is nullable, so callers must handle the case where no attribution is found.
     */
    fun consumeSourceAttribution(tmdbId: Int, mediaType: String): String?
}
