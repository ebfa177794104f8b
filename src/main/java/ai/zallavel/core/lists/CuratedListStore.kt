package ai.zallavel.core.lists

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.server.CuratedArrConnection
import ai.zallavel.core.server.CuratedListException
import ai.zallavel.core.server.CuratedListServerClient
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The server lists the Discover carousels can present, and what the user should see
 * while they load or fail.
 */
class CuratedListStore(
    private val client: CuratedListServerClient,
    private val isDemoMode: () -> Boolean,
    private val defaults: KeyValueStore,
    private val currentUserId: () -> String,
    private val scope: CoroutineScope,
    /** The preview page being shown, if any. */
    val previewPage: String? = null,
) {

data class State(
    val fetchedLists: List<CuratedList> = emptyList(),
    val fetchedItems: Map<String, List<CuratedListItem>> = emptyMap(),
    val fetchFailure: String? = null,
    /** Per-list item-load failures (the list card shows the localized cause). */
    val itemFailures: Map<String, String> = emptyMap(),
    val hasLoaded: Boolean = false,
    /** The Arr connection reported with the last listing. */
    val fetchedArrConnection: CuratedArrConnection = CuratedArrConnection.NONE,
    val isLoading: Boolean = false,
    /**
     * Locally stored pin order still waiting to be moved to the server; null once
     * the server reports pins itself.
     */
    val pinsToMigrate: List<String>? = null,
    /** Demo pins live only here; the demo list is never persisted. */
    val demoPinnedIds: List<String>? = null,
    /** Bumped by [invalidate] to force a fresh state. */
    val tick: Int = 0,
)
private val mutable = MutableStateFlow(State(pinsToMigrate = readPins()))

val state: StateFlow<State> = mutable.asStateFlow()
private val s get() = mutable.value
private var pinGeneration = 0
private var pinPush: Job? = null
// The pin order before the first change not yet confirmed by the server; null when none is pending.
private var pinBaseline: List<String>? = null
private var loadTask: Deferred<Unit>? = null
private val itemTasks = HashMap<String, Deferred<Unit>>()
// Bumped by edit/delete so a slower earlier load cannot resurrect stale items.
private val itemEpochs = HashMap<String, Int>()

private fun supersedeItemLoad(listId: String) {
    // A missing entry counts as epoch 0, so the first bump makes it 1 and any load that captured 0
    // is stale.
    itemEpochs[listId] = (itemEpochs[listId] ?: 0) + 1
    itemTasks.remove(listId)
}

fun invalidate() = mutable.update { it.copy(tick = it.tick + 1) }

/** Whether demo mode is on. */
val isDemo get() = isDemoMode()

val isPreview get() = previewPage != null

/** Whether the preview page shows the long list. */
val showsLongList get() = previewPage in PREVIEW_LONG_LIST_PAGES

/** Whether the preview page opens with its chips unfolded. */
val unfoldsChips get() = previewPage == "long-open"

/**
 * The lists shown to this user: the demo's sample set in demo mode, otherwise the
 * fetched lists owned by the current user.
 */
val lists: List<CuratedList>
    get() {
        if (!isDemo) {
            val me = currentUserId()
            return s.fetchedLists.filter { it.ownerId == me }
        }
        // The empty-state preview page shows no lists.
        if (previewPage == "discover-no-lists") return listOf<CuratedList>()
        // Long-list pages put the long preview list first.
        if (showsLongList) return listOf(CuratedListDemo.previewLong) + CuratedListDemo.lists
        return CuratedListDemo.lists
    }

/** The fetch's human-readable cause, shown in place of the unhelpful empty line. */
val loadFailure: String? get() = if (isDemo) null else s.fetchFailure

/** Loaded items keyed by list id; demo mode serves the demo's items. */
val itemsByList: Map<String, List<CuratedListItem>>
    get() = if (isDemo) CuratedListDemo.itemsShown else s.fetchedItems

val hasLoaded get() = s.hasLoaded

val isLoading get() = s.isLoading

/** The Arr connection; demo mode stands one in. */
val arrConnection: CuratedArrConnection
    get() {
        if (!isDemo) return s.fetchedArrConnection
        // The no-arr preview state reports no connection.
        if (CuratedEditorPreviewState.of(previewPage) == CuratedEditorPreviewState.NOARR) {
            return CuratedArrConnection.NONE
        }
        return CuratedArrConnection(radarr = true, sonarr = true)
    }

fun list(id: String): CuratedList? = lists.firstOrNull { it.id == id }

fun canEdit(list: CuratedList): Boolean = isDemo || list.ownerId == currentUserId()

/** The list's loaded items as search results. */
fun items(listId: String): List<TMDBSearchResult> =
    (itemsByList[listId] ?: emptyList()).map { it.searchResult }

/** Whether items for [listId] have been loaded. */
fun hasItems(listId: String): Boolean = itemsByList[listId] != null

/** The item-load failure a card shows to explain "can't load". */
fun itemsFailure(listId: String): String? = if (isDemo) null else s.itemFailures[listId]

/** The lists pinned onto Discover, in the user's own order. */
val pinnedIds: List<String>
    get() {
        val all = lists
        val available = all.map { it.id }
        val overlay = if (isDemo) s.demoPinnedIds else s.pinsToMigrate
        // Any non-null overlay wins, even an empty one, which shows nothing pinned.
        if (overlay != null) {
            // Migration pending or demo: the stored order, dead ids dropped.
            return overlay.filter { it in available }
        }

        // Demo mode without its own pins shows every list pinned, in listing order.
        if (isDemo) return available
        // Lists without a pin order keep their server position as the tie-break.
        return all
            .withIndex()
            .filter { it.value.pinned != false }
            .sortedWith(
                compareBy<IndexedValue<CuratedList>>(
                    { it.value.pinOrder ?: Int.MAX_VALUE },
                    { it.index },
                )
            )
            .map { it.value.id }
    }

val pinnedLists: List<CuratedList>
    get() = pinnedIds.mapNotNull { list(it) }

fun isPinned(listId: String): Boolean = pinnedIds.contains(listId)

fun setPinned(listId: String, pinned: Boolean) {
    // No change, so no push and no write.
    if (isPinned(listId) == pinned) return
    // A newly pinned list goes to the end; unpinning keeps the rest in order.
    val reordered = pinnedIds.filter { it != listId } + if (pinned) listOf(listId) else listOf<String>()
    if (isDemo) {
        mutable.update { it.copy(demoPinnedIds = reordered) }
        return
    }
    // While migration is pending, the local order is the source of truth and is stored at once.
    if (s.pinsToMigrate != null) {
        mutable.update { it.copy(pinsToMigrate = reordered) }
        writePins(reordered)
    } else {
        // Applied locally first so the UI reflects it before the server answers.
        if (pinBaseline == null) pinBaseline = pinnedIds
        applyPins(reordered)
    }
    savePins(reordered)
}

/**
 * Pushes the pin order in the background. Each push waits for the one ahead of it,
 * and a superseded push is skipped.
 */
private fun savePins(ids: List<String>) {
    val generation = ++pinGeneration
    val previous = pinPush
    pinPush = scope.launch {
        // Pushes run one at a time in call order, so an older order cannot land on the server
        // after a newer one.
        previous?.join()
        // Only the latest generation pushes; with three quick toggles, the first two see a higher
        // pinGeneration and skip the network call.
        if (generation != pinGeneration) return@launch
        try {
            val saved = client.savePins(ids).map { CuratedList.parse(it) }
            pinBaseline = if (generation == pinGeneration) null else ids
            // The server answers with the lists; their pin flags and pin orders give the order.
            val order = saved.filter { it.pinned != false }.sortedBy { it.pinOrder ?: Int.MAX_VALUE }.map { it.id }
            // An empty echo changes nothing locally.
            if (order.isEmpty()) return@launch
            // Apply the order the server echoed back.
            mutable.update { it.copy(fetchedLists = it.fetchedLists.map { l ->
                val rank = order.indexOf(l.id)
                // The server's position becomes the pin order; lists absent from the echo become
                // unpinned.
                l.copy(pinned = rank >= 0, pinOrder = rank.takeIf { r -> r >= 0 })
            }) }
            invalidate()
            // While migration is pending the stored copy keeps the pushed ids; afterwards it
            // mirrors the order derived from the lists.
            writePins(if (s.pinsToMigrate != null) ids else pinnedIds)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A newer setPinned started a push after this one failed, so that push owns the order
            // and this rollback is skipped.
            if (generation != pinGeneration) return@launch
            val computed = pinBaseline ?: pinnedIds
            pinBaseline = null
            val failed = ids
            val settled = computed.filter { it !in failed } +
                failed.filter { it in computed && it !in computed.filter { o -> o !in failed } }
            mutable.update { it.copy(fetchedLists = it.fetchedLists.map { l ->
                val wasIn = l.id in failed
                val isNow = l.id in computed
                if (wasIn == isNow) l
                else l.copy(
                    pinned = isNow,
                    pinOrder = l.pinOrder.takeIf { isNow },
                )
            }) }
            // Writes whichever order matches the local source of truth in effect at this point.
            writePins(if (s.pinsToMigrate != null) settled else computed)
            invalidate()
        }
    }
}

/**
 * Position in ids becomes pinOrder; absent lists get pinned = false.
 */
private fun applyPins(ids: List<String>) {
    mutable.update { it.copy(fetchedLists = it.fetchedLists.map { l ->
        val rank = ids.indexOf(l.id)
        l.copy(pinned = rank >= 0, pinOrder = rank.takeIf { r -> r >= 0 })
    }) }
}

private fun migratePins() {
    val local = s.pinsToMigrate ?: return
    // An empty listing is treated as not loaded.
    if (s.fetchedLists.isEmpty()) return
    // Once any owned list carries a pin flag, the server holds pins and the local copy is dropped
    // for good.
    if (lists.any { it.pinned != null }) {
        mutable.update { it.copy(pinsToMigrate = null) }
        clearPins()
        return
    }

    // A push already queued or running means migration has been sent; it is not repeated on every
    // load.
    if (pinPush != null) return
    val present = lists.map { it.id }.toSet()
    // Ids of lists no longer owned are dropped before the push.
    savePins(local.filter { it in present })
}

private fun readPins(): List<String>? {
    // Prefer the ordered key; fall back to the unordered set.
    defaults.getString(PINNED_ORDER_KEY, null)?.let { raw ->
        return raw.split(PIN_SEPARATOR).filter { it.isNotEmpty() }
    }
    // A set carries no order, so ids come back in whatever order the set yields.
    return defaults.getStringSet(PINNED_KEY, null)?.toList()
}

private fun writePins(ids: List<String>) {
    // Both keys are written so either reader finds the same ids; commit writes synchronously.
    defaults.edit()
        .putStringSet(PINNED_KEY, ids.toSet())
        .putString(PINNED_ORDER_KEY, ids.joinToString(PIN_SEPARATOR))
        .commit()
}

private fun clearPins() {
    defaults.edit().remove(PINNED_KEY).remove(PINNED_ORDER_KEY).commit()
}

/** Replaces the local set with a listing. Demo mode never asks the server. */
suspend fun load() {
    if (isDemo) return
    val existing = loadTask
    // Concurrent callers share the running load instead of starting a second fetch.
    if (existing != null) {
        existing.await()
        return
    }
    val task = scope.async {
        mutable.update { it.copy(isLoading = true) }
        try {
            val (raw, arrStatus) = client.lists()
            val fresh = CuratedList.parseKnown(raw)
            // Drop cached contents for lists the server no longer reports (a delete).
            val ids = fresh.map { it.id }.toSet()
            mutable.update { it.copy(
                fetchedLists = fresh,
                fetchedItems = it.fetchedItems.filterKeys { key -> key in ids },
                // Clear a stale load failure the instant a fresh listing lands.
                fetchFailure = null,
                itemFailures = it.itemFailures.filterKeys { key -> key in ids },
                fetchedArrConnection = arrStatus,
            ) }
            // Runs after the new listing is stored, since it checks the fresh lists' pin flags.
            migratePins()
            mutable.update { it.copy(hasLoaded = true) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Keep the failure's cause for display.
            mutable.update { it.copy(
                fetchFailure = error.localizedDescriptionText(),
                hasLoaded = true,
            ) }
        } finally {
            mutable.update { it.copy(isLoading = false) }
            // Cleared in finally so a failed or cancelled load does not block the next one.
            loadTask = null
        }
    }
    loadTask = task
    task.await()
}

/** Fetches one list's items into the store. Demo mode has nothing to load. */
suspend fun loadItems(listId: String) {
    if (isDemo) return
    // Captured before the fetch; update and delete bump the epoch so this load's result is dropped
    // if either happens meanwhile.
    val expectedEpoch = itemEpochs[listId] ?: 0
    // Set only after async returns, so the finally block compares against the task this call
    // created.
    var mine: Deferred<Unit>? = null
    val running = itemTasks[listId]
    if (running != null) {
        running.await()
        return
    }
    val task = scope.async {
        try {
            val answer = client.items(listId)
            // A slower earlier load finishing late must not resurrect
            // pre-edit (or pre-delete) items.
            if ((itemEpochs[listId] ?: 0) != expectedEpoch) return@async
            // Entries that are not JSON objects are skipped.
            val delivered = CuratedList.parse(answer.getJSONObject("list"))
            val entries = answer.optJSONArray("items")
            val parsed = (0 until (entries?.length() ?: 0))
                .mapNotNull { entries?.optJSONObject(it) }
                .map { CuratedListItem.parse(it).resolvingKind(delivered.mediaType) }

            mutable.update { it.copy(
                fetchedItems = it.fetchedItems + (listId to parsed),
                itemFailures = it.itemFailures - listId,
            ) }
            // The list returned with the items replaces the stored copy, keeping its metadata in
            // step.
            replace(delivered)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure from a superseded load is not shown over the newer load's outcome.
            if ((itemEpochs[listId] ?: 0) == expectedEpoch) {
                mutable.update { it.copy(itemFailures = it.itemFailures + (listId to error.localizedDescriptionText())) }
            }
        } finally {
            // Only this task's own entry is removed; a newer task keeps its slot.
            if (itemTasks[listId] === mine) {
                itemTasks.remove(listId)
            }
        }
    }
    mine = task
    itemTasks[listId] = task
    task.await()
}

/** Runs a draft's preview (or full refresh) against a real list. */
suspend fun preview(
    filter: CuratedListFilter,
    full: Boolean = false,
): CuratedPreview {
    if (isDemo) {
        val result = CuratedListDemo.items.values.flatten().filter {
            filter.mediaType == CuratedMediaType.ALL || it.mediaType == filter.mediaType
        }.sortedWith(
            compareBy<CuratedListItem>({ it.rank ?: 0 }, { it.tmdbId }),
        )
        // The dirty preview page serves its fixed answer.
        val answered = if (previewPage == "long-dirty") CuratedListDemo.previewDirtyAnswer(result) else result
        // A draft previews at most 40; a full run is bounded by the list's max_items.
        val offered = if (full) filter.maxItems else minOf(40, filter.maxItems)
        return CuratedPreview(
            totalResults = answered.size,
            items = answered.take(offered),
            isSample = true,
            filter = filter,
        )
    }
    val answer = client.preview(filter = filter.toJson(), full = full)
    val entries = answer.optJSONArray("items")
    val items = (0 until (entries?.length() ?: 0))
        .mapNotNull { entries?.optJSONObject(it) }
        .map { CuratedListItem.parse(it).resolvingKind(filter.mediaType) }
    return CuratedPreview(
        totalResults = answer.intOrNull("total_results") ?: 0,
        items = items,
        count = answer.intOrNull("count"),
        matches = answer.intOrNull("matches"),
        totalCapped = answer.optBoolean("total_capped", false),
        watchedHidden = answer.intOrNull("watched_hidden") ?: 0,
        scoredOut = answer.intOrNull("scored_out") ?: 0,
        filter = filter,
    )
}

suspend fun create(
    name: String,
    filter: CuratedListFilter,
    arr: CuratedListArr? = null,
    autoRequest: Boolean? = null,
): CuratedList {
    if (isDemo) throw CuratedListException.DemoMode()
    val created = CuratedList.parse(client.create(name, filter.toJson(), arr?.toJson(), autoRequest))
    replace(created)
    // A new list joins the end of the pending pin order.
    s.pinsToMigrate?.let { stored ->
        val updated = stored + created.id
        mutable.update { it.copy(pinsToMigrate = updated) }
        writePins(updated)
    }
    return created
}

suspend fun update(
    list: CuratedList,
    name: String,
    filter: CuratedListFilter,
    arr: CuratedListArr? = null,
    autoRequest: Boolean? = null,
): CuratedList {
    if (isDemo) throw CuratedListException.DemoMode()
    val updated = CuratedList.parse(client.update(list.id, name, filter.toJson(), arr?.toJson(), autoRequest))
    // Bumped before reloading so an older in-flight load is ignored and a fresh fetch starts.
    supersedeItemLoad(updated.id)
    replace(updated)
    // Runs after the epoch bump, so it never joins the superseded task.
    loadItems(updated.id)
    return updated
}

/** Saves [arr] as the list's Arr settings, keeping its name and filter. */
suspend fun setArr(arr: CuratedListArr, list: CuratedList): CuratedList {
    if (isDemo) throw CuratedListException.DemoMode()
    return CuratedList.parse(
        client.update(list.id, list.name, list.filter.toJson(), arr.toJson(), null),
    ).also { replace(it) }
}

suspend fun delete(list: CuratedList) {
    if (isDemo) throw CuratedListException.DemoMode()
    client.delete(list.id)
    // Bumped after the server delete so a late items answer cannot restore this list's items.
    supersedeItemLoad(list.id)
    mutable.update { it.copy(
        fetchedLists = it.fetchedLists.filter { l -> l.id != list.id },
        fetchedItems = it.fetchedItems - list.id,
        itemFailures = it.itemFailures - list.id,
    ) }
    s.pinsToMigrate?.let { stored ->
        if (list.id in stored) {
            // Written only when the deleted id was pending.
            val updated = stored - list.id
            mutable.update { it.copy(pinsToMigrate = updated) }
            writePins(updated)
        }
    }
}

suspend fun refresh(list: CuratedList): CuratedList {
    if (isDemo) throw CuratedListException.DemoMode()
    val refreshed = CuratedList.parse(client.refresh(list.id))
    replace(refreshed)
    loadItems(refreshed.id)
    return refreshed
}

/** Reports an Arr import's status to the server and stores the list it returns. */
suspend fun reportArrStatus(
    list: CuratedList,
    state: CuratedListArrStatus.State,
    importListId: Int?,
    error: String?,
): CuratedList {
    if (isDemo) throw CuratedListException.DemoMode()
    return CuratedList.parse(
        client.reportArrStatus(list.id, state.rawValue, importListId, error),
    ).also { replace(it) }
}

private fun replace(list: CuratedList) = mutable.update { st ->
    val at = st.fetchedLists.indexOfFirst { it.id == list.id }
    // An existing list keeps its position; an unknown one is appended.
    val next = if (at >= 0) st.fetchedLists.toMutableList().apply { set(at, list) }
    else st.fetchedLists + list
    st.copy(fetchedLists = next)
}

companion object {
    const val PINNED_KEY = "curatedLists.pinnedIDs"
    private const val PINNED_ORDER_KEY = "curatedLists.pinnedIDs.order"
    private const val PIN_SEPARATOR = "\n"
    /** Every preview page that shows the long list, including the dirty one. */
    val PREVIEW_LONG_LIST_PAGES = setOf(
        "long",
        "long-open",
        "long-dirty",
        "long-readonly",
    )
}
}
