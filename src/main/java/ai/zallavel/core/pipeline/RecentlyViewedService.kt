package ai.zallavel.core.pipeline

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.rename.MediaType
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recently viewed titles.
 *
 * Backed by the injected [KeyValueStore], capped at [maxItems], most-recently-viewed first.
 * [trackView] de-dups per tmdb id so re-opening a title just bubbles it to the front.
 * Persisted as a JSON array.
 */
class RecentlyViewedService(private val store: KeyValueStore) {

  private val lock = Any()
  private val _items = MutableStateFlow<List<RecentlyViewedItem>>(emptyList())
  val itemsFlow: StateFlow<List<RecentlyViewedItem>> get() = _items

  var items: List<RecentlyViewedItem>
    get() = _items.value
    private set(value) { _items.value = value }

  /**
   * Runs at construction, so itemsFlow starts with the persisted list instead of emptyList.
   */
  init {
    load()
  }

  /** Most-recently-viewed first, de-duped per tmdb id, capped at [maxItems]. */
  fun trackView(
    tmdbId: Int,
    title: String,
    mediaType: MediaType,
    posterPath: String?,
    year: Int?,
  ) = synchronized(lock) {
    // Remove any prior entry for this title, then prepend the fresh one.
    items = items.filter { it.tmdbId != tmdbId }.toMutableList().apply {
      add(0, RecentlyViewedItem(tmdbId, title, mediaType, posterPath, year))
    }.take(maxItems)
    save()
  }

  fun trackView(watchlistItem: WatchlistItem) = trackView(
    tmdbId = watchlistItem.tmdbId,
    title = watchlistItem.title,
    mediaType = watchlistItem.mediaType,
    posterPath = watchlistItem.posterPath,
    year = watchlistItem.year,
  )

  fun clear() = synchronized(lock) { items = emptyList(); save() }

  private fun save() {
    val arr = JSONArray(items.map { item ->
      JSONObject().apply {
        // Uppercased so the stored id keeps one text form; UUID.fromString in load accepts either
        // case.
        put("id", item.id.toString().uppercase())
        put("tmdbId", item.tmdbId)
        put("title", item.title)
        put("mediaType", item.mediaType.rawValue)
        // Stored as seconds since the reference date, read back by instantSinceReferenceDate in
        // load.
        put("viewedAt", item.viewedAt.sinceReferenceDate)
        item.posterPath?.let { put("posterPath", it) }   // omitted when null
        item.year?.let { put("year", it) }
      }
    })
    // Runs while trackView or clear still holds the lock, so the stored array matches the
    // published list.
    store.edit().putString(storageKey, arr.toString()).commit()
  }

  private fun load() {
    val raw = store.getString(storageKey, null) ?: return
    _items.value = try {
      val arr = JSONArray(raw)
      (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        RecentlyViewedItem(
          id = UUID.fromString(o.getString("id")),
          tmdbId = o.getInt("tmdbId"),
          title = o.getString("title"),
          mediaType = MediaType.of(o.getString("mediaType")) ?: return,
          posterPath = if (o.isNull("posterPath")) null else o.optString("posterPath"),
          year = if (o.has("year") && !o.isNull("year")) o.getInt("year") else null,
          viewedAt = instantSinceReferenceDate(o.getDouble("viewedAt")),
        )
      }
    } catch (e: Exception) {
      // Malformed JSON or a missing required field leaves the list empty instead of failing
      // construction.
      return
    }
  }

  companion object {
    const val storageKey = "recentlyViewedItems"
    const val maxItems = 20
  }
}
