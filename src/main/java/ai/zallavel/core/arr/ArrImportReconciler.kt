package ai.zallavel.core.arr

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.RenamerInputFile
import ai.zallavel.core.rename.RenamerStreamItem
import ai.zallavel.core.rename.StagedMove
import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieRatingRule
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Renames the files an arr connection imported into the library, then asks the
 * arr to rescan so its database tracks the new names.
 *
 * The cursor is persisted per connection, anchored at the first poll "now" so
 * installing the guard never renames anyone's backlog.
 */
class ArrImportReconciler(
    private val renamer: ReconcileRenamer,
    private val settings: SettingsStore,
    private val store: KeyValueStore
) {
    companion object {
        /**
         * A refused path gets this many passes, persisted so it survives a
         * restart instead of being lost when the app is killed mid-retry.
         */
        const val RETRIES_KEY = "arrReconcileRetries"
        const val MAX_ATTEMPTS = 5

        /** Subtitle sidecars that follow a renamed video to its new name. */
        val SUBTITLE_EXTENSIONS = setOf("srt", "ass", "ssa", "sub", "idx", "vtt", "sup")
    }

    data class Failure(val path: String, val reason: String)
    data class Renamed(val from: String, val to: String)
    data class Outcome(
        val renamed: MutableList<Renamed> = mutableListOf(),
        val failures: MutableList<Failure> = mutableListOf()
    )

    /** path -> its pending record: passes spent, and where that pass was taken. */
    private data class Retry(val attempts: Int, val kind: ArrKind, val connection: String)

    /** Loaded once, mutated only under [retriesLock], persisted through [persistRetries]. */
    private val retries: HashMap<String, Retry> = loadRetries()
    private val retriesLock = Any()
    private val running = Mutex()

    private fun loadRetries(): HashMap<String, Retry> {
        val map = HashMap<String, Retry>()
        /**
         * With nothing stored yet, the map starts empty.
         */
        val raw = store.getString(RETRIES_KEY, null) ?: return map
        try {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val entry = array.optJSONObject(index) ?: continue
                // Entries with an unknown kind or an empty path are dropped rather than failing
                // the whole load.
                val kind = ArrKind.entries.firstOrNull { it.name == entry.optString("kind") } ?: continue
                val path = entry.optString("path").takeIf { it.isNotEmpty() } ?: continue
                map[path] = Retry(entry.optInt("attempts", 0), kind, entry.optString("connection"))
            }
        } catch (error: JSONException) {
            // A corrupt store must not wedge the reconciler; the cursor survives and
            // only stale retries are lost.
            AppLogger.warning("Library guard: saved retries could not be read, starting clean: ${error.message}")
        }
        return map
    }

    private fun persistRetries() {
        val array = JSONArray()
        for ((path, retry) in retries) {
            array.put(
                JSONObject()
                    .put("path", path)
                    .put("attempts", retry.attempts)
                    .put("kind", retry.kind.name)
                    .put("connection", retry.connection)
            )
        }
        // commit writes synchronously, so the saved state is on disk before the call returns.
        store.edit().putString(RETRIES_KEY, array.toString()).commit()
    }

    /** A recovered (or deleted) path needs no more passes. */
    private fun forgetRetry(path: String) {
        synchronized(retriesLock) {
            if (retries.remove(path) != null) persistRetries()
        }
    }

    private fun cursorKey(connection: String): String = "arrReconcileCursor.$connection"

    /**
     * Processes the imports this connection recorded after its cursor. The first
     * call for a connection only anchors the cursor at [now] and processes
     * nothing — the guard never renames a library's history.
     */
    suspend fun poll(
        api: ArrAPI,
        connection: String,
        now: Instant = Instant.now(),
        history: suspend (since: Instant) -> List<Pair<Instant, String>>
    ): Outcome {
        val outcome = Outcome()
        // tryLock does not suspend. A poll that overlaps one still running returns an empty
        // Outcome straight away instead of queueing, so two renamer runs never work through the
        // same paths at once.
        if (!running.tryLock()) {
            return outcome // the previous poll is still running; its next pass covers us
        }
        try {
            val cursor = cursorKey(connection)
            val since = store.getLong(cursor, -1L)
            // The -1 default means no cursor is stored yet. That first call only records now, so
            // imports from before the guard was installed are never processed.
            if (since < 0) {
                store.edit().putLong(cursor, now.toEpochMilli()).commit()
                AppLogger.info("Library guard: watching ${api.kind.label}'s imports from now on")
                return outcome
            }

            val cursorAt = Instant.ofEpochMilli(since)
            val records = try {
                // The cursor holds the newest timestamp already handled, so the comparison is
                // strict. A record stamped exactly at the cursor was covered by an earlier pass.
                history(cursorAt).filter { it.first.isAfter(cursorAt) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An empty path marks a failure that is not tied to a file. The retry loop below
                // skips it.
                outcome.failures += Failure("", "${api.kind.label}'s history could not be read: ${error.message}")
                return outcome
            }
            val pending = synchronized(retriesLock) {
                retries.filter { it.value.kind == api.kind && it.value.connection == connection }.keys.toList()
            }
            // Every path funnels through one renamer run.
            val paths = (records.map { it.second } + pending).distinct()
            // This is null when history returned nothing after the cursor, and then the cursor
            // stays where it is.
            val newest = records.maxOfOrNull { it.first }

            if (paths.isNotEmpty()) {
                val result = reconcile(paths, listOf(api), allowKeepBest = true)
                // Only a confirmed outcome ends a path's tries: a renamed path is
                // resolved, and a vanished path is forgotten by reconcile. Anything
                // else is kept for the next pass, until MAX_ATTEMPTS says the
                // conflict is not clearing.
                val watchFolders = settings.watcherFolders.filter { it.isNotBlank() }
                val roots = libraryRoots()
                synchronized(retriesLock) {
                    for (failure in result.failures) {
                        if (failure.path.isEmpty()) continue // a read failure, not a path
                        // A path in a watch folder or outside the library roots was forgotten by
                        // reconcile; no later pass changes where it lives.
                        if (watchFolders.any { ArrPaths.isWithin(failure.path, it) } ||
                            roots.none { ArrPaths.isWithin(failure.path, it) }) continue
                        // Attempts count failed passes. A first failure stores 1, and the fifth
                        // (spent == MAX_ATTEMPTS) drops the path with a warning, so a path gets at
                        // most five failed passes.
                        val spent = (retries[failure.path]?.attempts ?: 0) + 1
                        if (spent < MAX_ATTEMPTS) {
                            retries[failure.path] = Retry(spent, api.kind, connection)
                        } else {
                            retries.remove(failure.path)
                            AppLogger.warning(
                                "Library guard gave up on ${failure.path} after $spent tries: ${failure.reason}"
                            )
                        }
                    }
                    // A path that renamed on this pass leaves the retry map even if an earlier
                    // pass had recorded it.
                    for (renamed in result.renamed) retries.remove(renamed.from)
                    persistRetries()
                }
                // The cursor moves past every record, even failed ones. From then on a failed path
                // is carried only by the retry map, not by history.
                if (newest != null) store.edit().putLong(cursor, newest.toEpochMilli()).commit()
                return result
            } else if (newest != null) {
                store.edit().putLong(cursor, newest.toEpochMilli()).commit()
            }
            return outcome
        } finally {
            running.unlock()
        }
    }

    /**
     * Every path root the household has asked the Renamer to place files into.
     * A file anywhere outside these is never touched.
     */
    private fun libraryRoots(): List<String> =
        (listOfNotNull(
            settings.seriesTargetFolder,
            settings.animeTargetFolder,
            settings.moviesTargetFolder,
            settings.newMovieRuleTargetFolder
        ) + settings.genreSortRules.map(GenreSortRule::targetDirectory) +
                settings.movieCategoryRules.map(MovieCategoryRule::targetDirectory) +
                settings.movieRatingRules.map(MovieRatingRule::targetDirectory))
            .filter { it.isNotBlank() }

    /**
     * Renames every safe file among [paths] in one renamer run.
     *   - [allowKeepBest] false: a name collision is refused and reported, for
     *     the row's Fix action.
     *   - [allowKeepBest] true: Keep Best may choose between copies.
     */
    suspend fun reconcile(paths: List<String>, apis: List<ArrAPI>, allowKeepBest: Boolean): Outcome {
        val outcome = Outcome()
        val roots = libraryRoots()
        val watchFolders = settings.watcherFolders.filter { it.isNotBlank() }
        val inputs = mutableListOf<RenamerInputFile>()

        for (path in paths) {
            val file = File(path)
            // A path that is no longer a regular file also leaves the retry map, so it stops using
            // up passes.
            if (!file.isFile) {
                forgetRetry(path)
                continue // vanished or already renamed — nothing to do, not an error
            }
            // This check runs before the root lookup, so a watch folder nested inside a library
            // root is still refused.
            if (watchFolders.any { ArrPaths.isWithin(path, it) }) {
                // Files in a watch folder are still seeding; only the library copy is renamed.
                outcome.failures += Failure(path, "it is in a watch folder, where the release is still seeding; only the library copy is renamed")
                // Retrying cannot change where the file lives, so no pass is spent on it.
                forgetRetry(path) // the conflict is structural, not transient
                continue
            }
            // The first matching root becomes the renamer's scope for this file.
            val scope = roots.firstOrNull { ArrPaths.isWithin(path, it) }
            if (scope == null) {
                outcome.failures += Failure(path, "it is outside the household's library folders, so the app does not rename it")
                forgetRetry(path)
                continue
            }
            // The watcher already holds this file. The path is not forgotten, so poll counts it as
            // a failed attempt and it returns on the next pass.
            if (!renamer.markInFlight(file)) {
                outcome.failures += Failure(path, "the watcher is processing it")
                continue // transient: the next pass redoes it
            }
            inputs += RenamerInputFile(file, File(scope))
        }
        if (inputs.isEmpty()) return outcome

        // Renamed files, to hand the arms a library rescan once the batch settles.
        val renamedFiles = mutableListOf<File>()
        // Tracked so a failure that aborts the batch still releases every in-flight mark.
        val unsettled = HashSet(inputs.map { it.fileURL })

        val collector = object : FlowCollector<RenamerStreamItem> {
            override suspend fun emit(item: RenamerStreamItem) {
                val source = item.url
                // A failed rename result ends this item early. The return leaves emit only, and
                // the flow goes on with the next item.
                val renamed = item.result.getOrElse { error ->
                    renamer.unmark(source)
                    outcome.failures += Failure(source.path, error.message ?: error.toString())
                    unsettled.remove(source)
                    return
                }
                val diversion = renamer.handleWrongLanguage(renamed, source)
                if (diversion != null) {
                    renamer.unmark(source)
                    AppLogger.info("Library guard: ${source.name} is in the wrong language: $diversion")
                    unsettled.remove(source)
                    return
                }
                val destination = renamed.newURL.absoluteFile.normalize()
                // The file already has the name the renamer wants. It is marked processed rather
                // than moved, and is not counted as renamed, so it triggers no rescan.
                if (destination == source.absoluteFile.normalize()) {
                    renamer.markProcessed(source)
                    unsettled.remove(source)
                    return
                }
                // With Keep Best disallowed, an existing file at the destination ends this item
                // before anything is written.
                if (!allowKeepBest && destination.exists()) {
                    // A sibling already wears the target name; Keep Best may not choose here.
                    renamer.unmark(source)
                    outcome.failures += Failure(
                        source.path,
                        "${destination.name} already exists; use Fix on its row to let Keep Best choose"
                    )
                    unsettled.remove(source)
                    return
                }
                try {
                    val archivedAs = renamer.applyRename(renamed)
                    // Subtitles follow the renamed video.
                    val carried = moveSidecars(source, archivedAs)
                    outcome.renamed += Renamed(source.path, archivedAs.path)
                    AppLogger.info(
                        "Library guard renamed ${source.path} to ${archivedAs.path}" +
                            if (carried.isEmpty()) "" else ", with ${carried.joinToString(", ")}"
                    )
                    renamedFiles += archivedAs
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    renamer.unmark(source)
                    outcome.failures += Failure(source.path, error.message ?: error.toString())
                }
                unsettled.remove(source)
            }
        }
        try {
            renamer.process(inputs).collect(collector)
        } finally {
            // This runs on success, exception or cancellation, so no in-flight mark outlives the
            // batch.
            for (url in unsettled) renamer.unmark(url)
        }

        // A rescan is only worth asking for when at least one file really moved.
        if (renamedFiles.isEmpty()) return outcome
        // Ask each arr to rescan so its database tracks the new names.
        for (api in apis) rescan(api, renamedFiles)
        return outcome
    }

    /**
     * Moves the subtitle sidecars from beside [original] to beside [landed], with
     * the stem they now belong to, returning the names carried along.
     *
     * A per-file failure is logged and skipped rather than thrown: the media file
     * is already renamed.
     */
    internal fun moveSidecars(original: File, landed: File): List<String> {
        val sourceDirectory = original.absoluteFile.parentFile ?: return emptyList()
        val stem = original.nameWithoutExtension
        val newStem = landed.nameWithoutExtension
        // Sorting makes the move order deterministic. A directory that cannot be listed carries
        // nothing.
        val siblings = sourceDirectory.list()?.sorted() ?: return emptyList()

        val carried = mutableListOf<String>()
        for (name in siblings) {
            // The trailing dot keeps a "Movie 2.srt" from matching stem "Movie". The suffix after
            // the stem is kept: Movie.en.srt beside Movie.mkv renamed to Film (2020).mkv becomes
            // Film (2020).en.srt.
            if (!name.startsWith("$stem.")) continue
            // The extension check ignores case, so Movie.SRT is carried too.
            if (name.substringAfterLast('.').lowercase() !in SUBTITLE_EXTENSIONS) continue
            val source = File(sourceDirectory, name)
            val destination = File(landed.absoluteFile.parentFile, newStem + name.substring(stem.length))
            // The sidecar already sits at its target, which happens when the stem and folder did
            // not change.
            if (source.absoluteFile.normalize() == destination.absoluteFile.normalize()) continue
            if (destination.exists()) {
                // Never clobber another sidecar: language variants
                // (Movie.en.srt vs Movie.pt.srt) legitimately coexist.
                continue
            }
            try {
                StagedMove.move(source, destination)
                carried += destination.name
            } catch (error: Exception) {
                AppLogger.warning("Library guard could not move $name beside ${landed.name}: ${error.message}")
            }
        }
        return carried
    }

    /**
     * Asks the arr to rescan the show/movie owning each renamed file. A failure
     * is logged or ignored, never propagated.
     */
    internal suspend fun rescan(api: ArrAPI, files: List<File>) {
        val sonarr = api.kind == ArrKind.sonarr
        val records = try {
            // Sonarr lists series and Radarr lists movies, and both are matched by their root path
            // below.
            ArrConfigEnforcer.objects(api.get(if (sonarr) "/api/v3/series" else "/api/v3/movie"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Without the list, no owner can be found, so no rescan is sent.
            return
        }
        // The linked set collapses several renamed files of one show into a single rescan, kept in
        // first-seen order.
        val ids = linkedSetOf<Int>()
        for (file in files) {
            // A file under no record's path is skipped, and the first record whose path contains
            // it wins.
            val owner = records.firstOrNull {
                it.optString("path").let { root -> root.isNotEmpty() && ArrPaths.isWithin(file.path, root) }
            }
            // A missing or non-positive id is ignored rather than sent as a command.
            owner?.optInt("id", 0)?.takeIf { it > 0 }?.let { ids += it }
        }
        for (id in ids) {
            val command = if (sonarr) {
                JSONObject().put("name", "RescanSeries").put("seriesId", id)
            } else {
                JSONObject().put("name", "RescanMovie").put("movieId", id)
            }
            try {
                // Each id is sent on its own, so one failed command does not stop the rescans
                // after it.
                api.send("POST", "/api/v3/command", command)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLogger.warning("Library guard: ${api.kind.label} rescan of $id failed: ${error.message}")
            }
        }
    }
}
