/*
 * Keeps a persisted queue of video files that lack a subtitle and retries them on later sweeps.
 * recordMiss adds entries, and run performs one sweep under a mutex: a one-time seeding from the
 * library, a one-time repair of misplaced sidecars, then a download attempt for each due entry
 * through the subtitle service. The in-memory list is guarded by a monitor and written to a JSON
 * cache after every change. One-time flags live in a separate small JSON file, so each one-time
 * task runs only until its flag is stored.
 */
package ai.zallavel.core.subtitles

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.FileTrasher
import ai.zallavel.core.rename.PathRules
import ai.zallavel.core.rename.SubtitleRetryQueueSeam
import ai.zallavel.core.rename.SubtitleServiceSeam
import ai.zallavel.core.rename.SwiftCodable
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Remembers files that got no subtitle so later sweeps can retry them. Persisted to
 *  a JSON cache file, loaded on start and saved after every change. */
class SubtitleRetryQueue(
    dataDirectory: File,
    private val service: SubtitleServiceSeam,
    private val settings: SettingsStore,
    private val trasher: FileTrasher,
    private val watchlistSeries: (() -> List<SubtitleWatchlistSeries>)? = null,
    private val now: () -> Instant = { Instant.now() },
) : SubtitleRetryQueueSeam {

    // Both files live in the data directory, and both are written through
    // SwiftCodable.writeAtomically.
    private val cacheFile = File(dataDirectory, CACHE_FILENAME)
    private val flagsFile = File(dataDirectory, FLAGS_FILENAME)

    // The monitor guards only pendingList and is never held across a suspension point. runMutex
    // serializes whole sweeps so two runs cannot interleave their retries.
    private val lock = Any()
    private val runMutex = Mutex()

    /** Entries waiting on the next sweep. */
    val pending: List<PendingSubtitle>
        get() = synchronized(lock) { pendingList }
    // Runs at construction, so cacheFile must be declared above this line because load reads it. A
    // missing or unreadable cache gives an empty queue, and loaded entries are pruned right away.
    private var pendingList: List<PendingSubtitle> = SubtitleRetry.pruned(load() ?: emptyList(), now())

    // A new entry gets the same instant as both firstMissed and lastTried. How an existing entry
    // for the same path is merged is left to SubtitleRetry.adding.
    override suspend fun recordMiss(path: String, tmdbId: Int, season: Int?, episode: Int?, mediaTitle: String?, language: String) {
        val at = now()
        val entry = PendingSubtitle(
            path = path, tmdbId = tmdbId, season = season, episode = episode,
            mediaTitle = mediaTitle, language = language, firstMissed = at, lastTried = at
        )
        // The snapshot is taken inside the lock so the saved list is consistent. The save itself
        // happens outside because it suspends.
        val snapshot = synchronized(lock) {
            pendingList = SubtitleRetry.adding(entry, pendingList)
            pendingList
        }
        save(snapshot)
    }

    /** Run one sweep: seed the queue from the library once, repair misplaced sidecars
     *  once, then retry everything that is due. Entries are dropped when the file is
     *  gone or already has a sidecar; a failed try stamps `lastTried`. */
    suspend fun run(): Unit = runMutex.withLock {
        // Both one-time tasks run before the due check, so entries they queue go through the same
        // pruning and due selection in this sweep.
        seedOnceFromLibrary()
        repairMisplacedSidecarsOnce()
        // Pruning and due selection share one lock so the due list is drawn from the freshly
        // pruned queue.
        val due = synchronized(lock) {
            pendingList = SubtitleRetry.pruned(pendingList, now())
            SubtitleRetry.due(pendingList, now())
        }
        // The queue is saved even when nothing is due, so the pruning above is persisted.
        if (due.isEmpty()) {
            save(pending)
            return
        }
        var saved = 0
        var dropped = 0
        for (entry in due) {
            val fileUrl = File(entry.path)
            val folder = fileUrl.absoluteFile.parentFile
            // When listFiles returns null, for example because the folder is gone, there are no
            // siblings.
            val siblings = withContext(Dispatchers.IO) { folder.listFiles()?.map { it.name } ?: emptyList() }
            val exists = withContext(Dispatchers.IO) { fileUrl.exists() }
            if (!exists || SubtitleRetry.hasSidecar(fileUrl, siblings)) {
                // Gone, or a sidecar already exists: done.
                synchronized(lock) { pendingList = pendingList.filterNot { it.path == entry.path } }
                dropped++
                continue
            }
            // The download runs outside the lock, and recordMiss may change the list meanwhile.
            // For that reason the update below filters or maps the current list by path instead of
            // writing back a stale copy.
            val result = service.downloadAndSave(entry.tmdbId, entry.season, entry.episode, entry.mediaTitle, fileUrl, entry.language)
            synchronized(lock) {
                // A null result counts as a failed try. Every entry with that path gets lastTried
                // stamped so due can space out the next attempt.
                pendingList = if (result != null) {
                    pendingList.filterNot { it.path == entry.path }
                } else {
                    val at = now()
                    pendingList.map { if (it.path == entry.path) it.copy(lastTried = at) else it }
                }
            }
            if (result != null) saved++
        }
        val stillWaiting = pending
        save(stillWaiting)
        AppLogger.info(
            "Subtitle retry: ${due.size} due, $saved saved, $dropped no longer needed, ${stillWaiting.size} still waiting"
        )
    }

    // Null or empty settings are skipped. For example, an empty series folder plus an anime folder
    // of "/media/anime" yields one root.
    private fun roots(): List<File> {
        return listOfNotNull(settings.seriesTargetFolder, settings.animeTargetFolder)
            .filter { it.isNotEmpty() }
            .map { File(it) }
    }

    /** Watchlist series with a TMDB id, grouped by normalized title, or null when
     *  there are none. */
    private fun seriesByName(): Map<String, List<SubtitleWatchlistSeries>>? {
        // Only series with a positive TMDB id count. A missing provider or an empty list returns
        // null, which makes both one-time tasks return before setting their flag.
        val series = (watchlistSeries?.invoke() ?: emptyList()).filter { it.tmdbId > 0 }
        if (series.isEmpty()) return null
        // Titles that normalize alike share one group, and callers take the first series in the
        // group.
        return series.groupBy { SubtitleRetry.normalized(it.title) }
    }

    /** One-time catch-up per installation: recently imported library files without a
     *  subtitle enter the queue. Only runs while automatic subtitle downloads are on. */
    private suspend fun seedOnceFromLibrary() {
        // No flag is stored while downloads are off, so seeding still happens once they are turned
        // on.
        if (!settings.autoDownloadSubtitles) return
        if (flag(SEEDED_KEY)) return
        val roots = roots()
        if (roots.isEmpty()) return // Nothing to scan yet: try again next sweep.
        val watched = seriesByName() ?: return
        val timestamp = now()
        var seeded = 0
        val language = settings.subtitleLanguage
        withContext(Dispatchers.IO) {
            // 72 hours in milliseconds is 259,200,000. A file last modified 80 hours ago is
            // therefore skipped.
            val minimumAge: Long = 72 * 60 * 60 * 1000
            for (root in roots) {
                val files = MkvLibraryScanner.findVideoFiles(root) { false }
                for (video in files) {
                    val ageMs = timestamp.toEpochMilli() - video.file.lastModified()
                    if (ageMs > minimumAge) continue
                    // A file with no parent folder is checked against an empty sibling list.
                    if (SubtitleRetry.hasSidecar(video.file, video.file.parentFile?.list()?.toList() ?: emptyList())) continue
                    val parsed = SeasonPackService.parsePackName(video.file.name) ?: continue
                    val show = watched[SubtitleRetry.normalized(parsed.series)]?.firstOrNull() ?: continue
                    // recordMiss saves the cache itself, so each seeded file triggers its own
                    // write.
                    recordMiss(video.file.absolutePath, show.tmdbId, parsed.season, parsed.episode, parsed.series, language)
                    seeded++
                }
            }
        }
        // The flag is set even when nothing was seeded, as long as roots and watchlist series
        // existed.
        setFlag(SEEDED_KEY)
        save(pending)
        AppLogger.info("Subtitle retry: seeded $seeded recently imported file(s) without a subtitle")
    }

    /**
     * One-time repair: subtitle sidecars that belong to another episode are moved to
     * the trash and their episode is re-queued. The flag is only set when no sidecar
     * was refused, so refused ones are tried again on the next sweep.
     */
    private suspend fun repairMisplacedSidecarsOnce() {
        if (flag(MISPLACED_REPAIR_KEY)) return
        val roots = roots()
        if (roots.isEmpty()) return
        val watched = seriesByName() ?: return
        val timestamp = now()
        var trashed = 0
        var refused = 0
        var requeued = 0
        val language = settings.subtitleLanguage
        withContext(Dispatchers.IO) {
            // Videos from every root are gathered first, so a sidecar's episode can be found in
            // another root.
            val allVideos = roots.flatMap { root ->
                MkvLibraryScanner.findVideoFiles(root) { false }.map { it.file }
            }
            for (root in roots) {
                val sidecars = MkvLibraryScanner.findSubtitleFiles(root)
                for (sidecar in sidecars) {
                    // A null stem means the sidecar is not treated as misplaced.
                    val videoStem = SubtitleRetry.misplacedSidecarVideoStem(sidecar.relativePath) ?: continue
                    val video = sidecar.file.parentFile?.resolve("$videoStem.mkv") ?: continue
                    // Only sidecars in the configured language whose named episode is absent
                    // beside them are considered.
                    if (SubtitleRetry.subtitleLanguage(sidecar.file.name) != language || video.exists()) continue
                    val parsed = SeasonPackService.parsePackName(video.name) ?: continue
                    val show = watched[SubtitleRetry.normalized(parsed.series)]?.firstOrNull() ?: continue
                    // If any video's folder already holds an episode file with that stem, the
                    // sidecar is left in place.
                    if (allVideos.any { candidate ->
                            candidate.parentFile?.resolve("$videoStem.mkv")?.exists() == true
                        }) continue
                    // Only an IOException counts as refused, and a refused sidecar is not
                    // re-queued.
                    try {
                        trasher.trashItem(sidecar.file)
                        trashed++
                    } catch (error: IOException) {
                        refused++
                        val message = error.message ?: error.toString()
                        AppLogger.warning(
                            "Subtitle repair: could not trash ${sidecar.file.name}: $message"
                        )
                        continue
                    }
                    // The target is the first library video whose normalized stem matches. Without
                    // a match it falls back to the absent path beside the sidecar, which run then
                    // drops because that file does not exist.
                    val searchTarget = allVideos.firstOrNull { candidate ->
                        SubtitleRetry.normalized(SubtitleRetry.videoStem(candidate.name)) == SubtitleRetry.normalized(videoStem)
                    } ?: video
                    recordMiss(
                        searchTarget.absolutePath, show.tmdbId, parsed.season, parsed.episode, parsed.series, language
                    )
                    requeued++
                }
            }
        }
        // Any refusal leaves the flag unset, so the whole repair repeats on the next sweep.
        if (refused == 0) setFlag(MISPLACED_REPAIR_KEY)
        save(pending)
        AppLogger.info(
            "Subtitle repair: moved $trashed subtitle file(s) belonging to another episode to the " +
                "$trashName, re-queued $requeued, $refused could not be moved"
        )
    }

    // --- Persistence: one JSON array ---

    private fun load(): List<PendingSubtitle>? {
        if (!cacheFile.exists()) return null
        return try {
            val array = JSONArray(cacheFile.readText())
            // One malformed entry throws and makes load return null, so the queue starts empty and
            // the next save overwrites the file.
            List(array.length()) { decode(array.getJSONObject(it)) }
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

    // Encoding happens before switching to IO. The monitor on cacheFile serializes concurrent
    // writers, and a failed write is only logged while the in-memory list stays as it is.
    private suspend fun save(entries: List<PendingSubtitle>) {
        val array = JSONArray()
        entries.forEach { array.put(encode(it)) }
        val text = array.toString()
        withContext(Dispatchers.IO) {
            synchronized(cacheFile) {
                try {
                    SwiftCodable.writeAtomically(cacheFile, text)
                } catch (error: IOException) {
                    val name = cacheFile.name
                    val message = error.message ?: error.toString()
                    AppLogger.warning("Subtitle retry: could not save $name: $message")
                }
            }
        }
    }

    // --- One-time flags, kept in their own small JSON object ---

    private fun flag(key: String): Boolean = synchronized(flagsFile) { readFlags().optBoolean(key, false) }

    private suspend fun setFlag(key: String) {
        withContext(Dispatchers.IO) {
            synchronized(flagsFile) {
                // The read-modify-write holds the same monitor as flag, so keys stored earlier are
                // kept.
                val flags = readFlags().put(key, true)
                try {
                    SwiftCodable.writeAtomically(flagsFile, flags.toString())
                } catch (error: IOException) {
                    val name = flagsFile.name
                    val message = error.message ?: error.toString()
                    AppLogger.warning("Subtitle retry: could not save $name: $message")
                }
            }
        }
    }

    // A missing or corrupt flags file reads as empty, which makes every one-time task run again.
    private fun readFlags(): JSONObject {
        return try {
            if (flagsFile.exists()) JSONObject(flagsFile.readText()) else JSONObject()
        } catch (_: IOException) {
            JSONObject()
        } catch (_: JSONException) {
            JSONObject()
        }
    }

    private companion object {
        /**
         * Changing these names orphans stored data: a new cache name starts an empty queue, and a
         * new key reruns its one-time task.
         */
        const val CACHE_FILENAME = "subtitleRetryV1.json"
        const val FLAGS_FILENAME = "subtitleRetryFlags.json"
        const val SEEDED_KEY = "subtitleRetrySeededV2"
        const val MISPLACED_REPAIR_KEY = "subtitleMisplacedRepairV2"

        /** Name of the trash on the host, used in log messages: "Recycle Bin" on
         *  Windows, "Trash" elsewhere. */
        val trashName: String = if (PathRules.isWindowsHost) "Recycle Bin" else "Trash"

        // --- Cache schema ---

        fun encode(entry: PendingSubtitle): JSONObject = JSONObject().apply {
            // Null optional fields are omitted rather than written as null, and decode accepts
            // both absent and JSON null.
            put("path", entry.path)
            put("tmdbId", entry.tmdbId)
            entry.season?.let { put("season", it) }
            entry.episode?.let { put("episode", it) }
            entry.mediaTitle?.let { put("mediaTitle", it) }
            put("language", entry.language)
            // Dates are stored as numbers through SwiftCodable.dateValue, and decode reverses this
            // with SwiftCodable.date on a double.
            put("firstMissed", SwiftCodable.dateValue(entry.firstMissed))
            put("lastTried", SwiftCodable.dateValue(entry.lastTried))
        }

        fun decode(obj: JSONObject): PendingSubtitle {
            // A missing or wrongly typed required field throws JSONException, which load catches.
            val path = obj.opt("path") as? String ?: throw JSONException("path")
            // Any JSON number is accepted and truncated by toInt, so 12.0 becomes 12.
            val tmdbId = (obj.opt("tmdbId") as? Number ?: throw JSONException("tmdbId")).toInt()
            return PendingSubtitle(
                path = path,
                tmdbId = tmdbId,
                season = optionalInt(obj, "season"),
                episode = optionalInt(obj, "episode"),
                mediaTitle = obj.opt("mediaTitle").let { value ->
                    when {
                        value == null || value == JSONObject.NULL -> null
                        value is String -> value
                        else -> throw JSONException("mediaTitle")
                    }
                },
                language = obj.opt("language") as? String ?: throw JSONException("language"),
                firstMissed = SwiftCodable.date((obj.opt("firstMissed") as? Number ?: throw JSONException("firstMissed")).toDouble()),
                lastTried = SwiftCodable.date((obj.opt("lastTried") as? Number ?: throw JSONException("lastTried")).toDouble()),
            )
        }

        /**
         * An absent or JSON null value gives null, while a non-number such as the string "3"
         * throws.
         */
        private fun optionalInt(obj: JSONObject, key: String): Int? {
            val value = obj.opt(key)
            return when {
                value == null || value == JSONObject.NULL -> null
                value is Number -> value.toInt()
                else -> throw JSONException(key)
            }
        }
    }
}
