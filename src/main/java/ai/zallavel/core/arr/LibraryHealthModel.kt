package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * State behind the library health card: drift in the *arr settings, audit
 * findings and library scan results, each row with an optional fix.
 */
class LibraryHealthModel(
    private val settings: SettingsStore,
    private val enforcer: ArrConfigEnforcer,
    private val audit: ArrLibraryAudit,
    private val reconciler: ArrImportReconciler,
    private val rules: LibraryRules?,
    private val tmdb: TMDBClientProtocol?,
    /** Live instances plus how to read each one's history. */
    private val instances: suspend () -> List<Instance>,
    private val isPaused: () -> Boolean = { settings.isDemoMode },
    private val now: () -> Instant = { Instant.now() },
    /** Whether the watcher builds the file names; passed to the enforcer. */
    private val watcherFiles: () -> Boolean = { false },
) {
    /**
     * One *arr instance plus how to read its import history.
     *
     * History arrives as a function, so [Companion.instances] can bind it to
     * the service that reads it; this class polls whatever it is handed.
     */
    class Instance(
        val api: ArrAPI,
        val connection: String,
        val history: suspend (Instant) -> List<Pair<Instant, String>>,
    )

    data class State(
        val rows: List<LibraryHealthRow> = emptyList(),
        val notes: List<String> = emptyList(),
        val errors: List<String> = emptyList(),
        val lastChecked: Instant? = null,
        val isWorking: Boolean = false,
        /** Plain summary after the last fix, else null. */
        val lastFixMessage: String? = null,
        /** False when no *arr instance is connected — the card stays hidden. */
        val isVisible: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val cycle = Mutex()

    private var driftRows: List<LibraryHealthRow> = emptyList()
    private var auditRows: List<LibraryHealthRow> = emptyList()
    private var scanRows: List<LibraryHealthRow> = emptyList()

    // When the audits and the library scan last ran.
    private var lastAudit: Instant? = null
    private var lastScan: Instant? = null

    private fun formats(): ArrNamingScheme.Formats =
        ArrNamingScheme.formats(
            movieTemplate = settings.movieFilenameTemplate,
            seriesTemplate = settings.seriesFilenameTemplate,
            animeTemplate = settings.animeFilenameTemplate,
            customTokens = settings.customFilenameTokens.map { it.text },
        )

    // ── Lifecycle ─────────────────────────────────────────────────────

    /**
     * Runs a cycle now and every [CYCLE_INTERVAL], and again when
     * [connectionChanges] emits.
     */
    fun start(
        scope: CoroutineScope,
        connectionChanges: Flow<Any?>,
    ): Job =
        scope.launch {
            launch {
                // drop(1) skips the value the flow already holds on collection, which would
                // otherwise duplicate the first loop pass. Setting the flag before the call makes
                // a busy cycle rerun as forced even if this call's tryLock fails.
                connectionChanges.drop(1).collect { rerunRequested = true; runCycle() }
            }
            while (true) {
                runCycle()
                delay(CYCLE_INTERVAL.toMillis())
            }
        }

    /**
     * Set when a forced cycle arrives while [cycle] is held; the running
     * cycle runs again before it lets go.
     */
    @Volatile private var rerunRequested = false

    // ── Cycle ─────────────────────────────────────────────────────────

    /**
     * One pass. Cheap checks run every cycle; the audit and the library scan
     * are gated on their own, slower cadence.
     * Overlapping callers hold out rather than interleaving two health reads.
     */
    suspend fun runCycle(forceAll: Boolean = false) {
        // `withLock` would park a connection-change rerun behind the cycle
        // already running and then run it seconds late. Coalesce instead:
        // a waiting rerun is one flag, not a queue of identical passes.
        if (!cycle.tryLock()) {
            // Only forced callers leave a request behind; a periodic tick that finds a cycle
            // running is dropped, since the running pass covers it.
            if (forceAll) rerunRequested = true
            return
        }
        try {
            runCycleLocked(forceAll)
            // Loops rather than recursing while the lock is held: each rerun clears the flag
            // first, so a request arriving mid-pass triggers exactly one more pass.
            while (rerunRequested) {
                rerunRequested = false
                runCycleLocked(forceAll = true)
            }
        } finally {
            cycle.unlock()
        }
        // The flag can be set between the last loop check and unlock; this check catches that
        // window so a forced request is never lost.
        if (rerunRequested) runCycle(forceAll = true)
    }

    private suspend fun runCycleLocked(forceAll: Boolean) {
            // While paused, no instance is read at all, so the card hides just as when none is
            // connected. A failing instance lookup is logged and treated as empty.
            val live = if (isPaused()) emptyList() else safely { instances() } ?: emptyList()
            // No live instance → hide the card.
            if (live.isEmpty()) {
                // Only visibility changes; the previous rows stay in state, ready when an instance
                // returns.
                _state.update { it.copy(isVisible = false) }
                return
            }

            val at = now()
            val formats = formats()
            val errors = mutableListOf<String>()
            val notes = mutableListOf<String>()
            val drift = mutableListOf<ArrConfigEnforcer.Drift>()

            // The audits run on their own, slower cadence, or on a forced pass.
            val auditDue =
                forceAll || lastAudit?.let { Duration.between(it, at) >= AUDIT_INTERVAL } ?: true

            for (inst in live) {
                val outcome = enforcer.run(
                    api = inst.api,
                    instance = inst.connection,
                    formats = formats,
                    watcherFiles = watcherFiles(),
                    dryRun = true,
                    now = at,
                )
                drift += outcome.drift
                notes += outcome.notes
                outcome.error?.let { errors += it }

                // Poll every cycle; only failures without a file path are reported here.
                val imports = reconciler.poll(inst.api, inst.connection, at, inst.history)
                // Failures that carry a path are left out of the error list here.
                errors += imports.failures.filter { f -> f.path.isEmpty() }.map { f -> f.reason }

                // Audits run on the slow audit cadence (and on a forced pass).
                if (auditDue) {
                    // Any kind other than sonarr is audited as Radarr.
                    if (inst.api.kind == ArrKind.sonarr) {
                        auditSonarr(inst.api)?.let { errors += it }
                    } else {
                        auditRadarr(inst.api)
                    }
                }
            }
            // Stamped even when an audit failed, so a failing audit is retried on the next audit
            // interval, not every cycle.
            if (auditDue) lastAudit = at

            // Iterates ArrKind.entries so drift rows keep a fixed order by kind, at most one per
            // kind.
            driftRows = ArrKind.entries.mapNotNull { kind ->
                driftRow(kind, drift.filter { it.kind == kind })
            }

            // Scan on its own gate and on every forced pass.
            val scanDue =
                forceAll ||
                    lastScan?.let { Duration.between(it, at) >= SCAN_INTERVAL } ?: true
            if (scanDue) {
                scanLibrary(formats)
                lastScan = at
            }

            // Without the rules the scan finds nothing — a clean report that
            // means "we could not look".
            if (rules == null) {
                errors += "The release-name rules are missing from the app, so the library was not checked for release names."
            }
            _state.update {
                it.copy(
                    rows = driftRows + auditRows.sortedBy { r -> r.id } + scanRows,
                    notes = notes.distinct().sorted(),
                    errors = errors,
                    lastChecked = at,
                    isVisible = true,
                )
            }
    }

    /** Run a guard; log a failure and return null instead of throwing. */
    private suspend fun <T> safely(block: suspend () -> T): T? =
        try {
            block()
        } catch (ce: CancellationException) {
            // A stopped loop must stop, not surface as an audit failure.
            throw ce
        } catch (e: Exception) {
            AppLogger.warning("Library guard: ${e.message}")
            null
        }

    // ── Audits ────────────────────────────────────────────────────────

    /**
     * Sonarr audit rows. A series whose match this pass could not confirm is
     * not silently dropped: it is counted in an unchecked row, which carries
     * no fix. Returns an error message when the series could not be read.
     */
    private suspend fun auditSonarr(api: ArrAPI): String? {
        // Replace the earlier series rows wholesale.
        auditRows = auditRows.filterNot { it.id.startsWith("series.") }
        val result =
            try {
                audit.auditSeries(api, tmdb)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Returns early with the old series rows already removed; the error takes their
                // place in the card.
                return "Sonarr's series could not be read: ${e.message}"
            }
        val findings = result.findings.toMutableList()
        // Apply the safe fix and drop its row; a row for work the app already
        // did is noise.
        for (f in findings.toList()) {
            val kind = f.kind
            if (kind is ArrLibraryAudit.SeriesFinding.Kind.WrongFolder && kind.safe) {
                try {
                    audit.fix(f, api)
                    // Removed only after fix returns; a failed fix keeps its row so the household
                    // still sees it.
                    findings.remove(f)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    AppLogger.warning("Library guard could not re-point '${f.title}': ${e.message}")
                }
            }
        }
        auditRows += findings.map { row(it) } + listOfNotNull(
            uncheckedSeriesRow(result.unchecked, result.uncheckedTitles),
        )
        return null
    }

    private suspend fun auditRadarr(api: ArrAPI) {
        // Replace the earlier movie rows wholesale.
        auditRows = auditRows.filterNot { it.id.startsWith("movies.") }
        // A failed movie audit leaves no movie rows; the failure is only logged.
        val finding = safely { audit.auditMovies(api) } ?: return
        // No row is shown when every movie sits inside a library folder.
        if (finding.outsideLibrary == 0) return
        auditRows += moviesOutsideRow(finding)
    }

    // ── Library scan ──────────────────────────────────────────────────

    /**
     * The per-file library health: release names left in movie and TV
     * folders, and duplicate copies. The folder walk runs off the main thread.
     */
    private suspend fun scanLibrary(formats: ArrNamingScheme.Formats) {
        val rules = this.rules
        // Without rules the scan rows are emptied, not left stale; runCycleLocked reports the
        // missing rules as an error.
        if (rules == null) {
            scanRows = emptyList()
            return
        }

        // Per root: whether its episode format cannot express release tags.
        val tvStrip = formats.unexpressibleEpisodes.any { it.startsWith("TV:") && it.contains("release tag") }
        val animeStrip = formats.unexpressibleEpisodes.any { it.startsWith("Anime:") && it.contains("release tag") }

        val seriesRoots = listOfNotNull(
            settings.seriesTargetFolder?.takeIf { it.isNotBlank() }?.let {
                LibraryHealthScan.SeriesRoot(File(it), templateWritesTags = tvStrip)
            },
            settings.animeTargetFolder?.takeIf { it.isNotBlank() }?.let {
                LibraryHealthScan.SeriesRoot(File(it), templateWritesTags = animeStrip)
            },
        )
        // The movie folder and the new-movie rule's target folder.
        val movieRoots = listOfNotNull(
            settings.moviesTargetFolder,
            settings.newMovieRuleTargetFolder,
        ).filter { it.isNotBlank() }.map { File(it) }

        // The folder walk is blocking file I/O, so it runs on the IO dispatcher.
        val result = withContext(Dispatchers.IO) { LibraryHealthScan(rules).run(seriesRoots, movieRoots) }
        scanRows = scanRows(result)
    }

    // ── Applying fixes ────────────────────────────────────────────────

    /** Apply one row's fix. */
    suspend fun fix(row: LibraryHealthRow) = apply(listOf(row))

    /** Apply every safe fix, and only safe fixes. */
    suspend fun fixAllSafe() = apply(_state.value.rows.filter { it.isSafe && it.fix != null })

    private suspend fun apply(chosen: List<LibraryHealthRow>) {
        // getAndUpdate reads the old flag and sets the new one in one step, so two concurrent fix
        // requests cannot both pass; the second returns without doing anything.
        if (_state.getAndUpdate { it.copy(isWorking = true) }.isWorking) return
        try {
            var done = 0
            val failed = mutableListOf<String>()
            val live = safely { instances() } ?: emptyList()
            val apis = live.map { it.api }

            // Reconcile in two passes: the renames first, then the
            // keep-the-better-copy passes.
            val reconcile = chosen.mapNotNull { it.fix as? LibraryHealthRow.Fix.Reconcile }
            // false runs before true: renames land first, so the keep-the-better-copy pass
            // compares files under their final names.
            for (keep in listOf(false, true)) {
                val paths = reconcile.filter { it.keepBest == keep }.flatMap { it.paths }
                if (paths.isNotEmpty()) {
                    val result = reconciler.reconcile(paths, apis, allowKeepBest = keep)
                    done += result.renamed.size
                    failed += result.failures.map { "${File(it.path).name}: ${it.reason}" }
                }
            }

            // Drift: one re-apply per touched instance.
            val formats = formats()
            // The set collapses several drift rows for the same kind into one enforcer run, since
            // one run re-applies every key for that instance.
            for (kind in chosen.mapNotNull { (it.fix as? LibraryHealthRow.Fix.Reapply)?.kind }.toSet()) {
                // An instance that disconnected since the row was shown is skipped without
                // counting as a failure.
                val inst = live.firstOrNull { it.api.kind == kind } ?: continue
                val result = enforcer.run(
                    api = inst.api,
                    instance = inst.connection,
                    formats = formats,
                    watcherFiles = watcherFiles(),
                    dryRun = false,
                    now = now(),
                )
                done += result.changes.size
                result.error?.let { failed += it }
            }

            // Series audit fixes go through Sonarr.
            val sonarr = live.firstOrNull { it.api.kind == ArrKind.sonarr }
            // With no live Sonarr, chosen series fixes are neither done nor reported as failed.
            if (sonarr != null) {
                for (f in chosen.mapNotNull { (it.fix as? LibraryHealthRow.Fix.Series)?.finding }) {
                    try {
                        audit.fix(f, sonarr.api)
                        done++
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        failed += "${f.title}: ${e.message}"
                    }
                }
            }

            val summary =
                if (failed.isEmpty()) {
                    "Fixed $done."
                } else {
                    "Fixed $done. Not fixed: ${failed.take(3).joinToString("; ")}" +
                        if (failed.size > 3) " and ${failed.size - 3} more" else ""
                }
            AppLogger.info("Library health fix: $summary")
            _state.update { it.copy(lastFixMessage = summary) }
        } finally {
            // Cleared in finally so a failed or cancelled fix never leaves the card stuck in its
            // working state.
            _state.update { it.copy(isWorking = false) }
        }
        // Re-read: a fixed problem has to actually be gone.
        runCycle(forceAll = true)
    }

    companion object {
        val CYCLE_INTERVAL: Duration = Duration.ofMinutes(5)

        val AUDIT_INTERVAL: Duration = Duration.ofMinutes(15)

        val SCAN_INTERVAL: Duration = Duration.ofMinutes(30)

        /** Stable id of the unchecked placeholder row (see [uncheckedSeriesRow]). */
        const val UNCHECKED_SERIES_ID = "series.unchecked"

        /** How many unchecked series to name before summarising the rest. */
        private const val UNCHECKED_NAMED = 3

        fun uncheckedSeriesRow(count: Int, titles: List<String> = emptyList()): LibraryHealthRow? {
            // Zero or a negative count gives no row at all.
            if (count <= 0) return null
            // Name the series, not just how many. An empty list falls back
            // to "it" or "them".
            val named = titles.take(UNCHECKED_NAMED)
            // Counts from count, not titles, so titles beyond the first three are summarised, e.g.
            // count 5 with titles A, B, C gives "A, B, C and 2 more".
            val rest = count - named.size
            val who =
                when {
                    named.isEmpty() -> if (count == 1) "it" else "them"
                    rest > 0 -> "${named.joinToString(", ")} and $rest more"
                    // Two names read "A and B"; three with nothing left read "A, B and C".
                    named.size == 1 -> named.single()
                    else -> named.dropLast(1).joinToString(", ") + " and ${named.last()}"
                }
            return LibraryHealthRow(
                id = UNCHECKED_SERIES_ID,
                section = LibraryHealthRow.Section.wrongRoots,
                title = "$count series could not be checked",
                explanation =
                    "No TMDB match yet for $who, so ${if (count == 1) "its" else "their"} folder " +
                        "and type are not checked. The app asks again on a later check.",
                fix = null,
                isSafe = false,
            )
        }

        fun driftRow(
            kind: ArrKind,
            drift: List<ArrConfigEnforcer.Drift>,
        ): LibraryHealthRow? {
            if (drift.isEmpty()) return null
            val keys = drift.map { plainName(it.key) }.distinct()
            // Holds whose text starts with "waits" are excluded: those describe renaming waiting
            // on names, covered by the why text instead.
            val heldBack = drift.mapNotNull { it.heldBack }.firstOrNull { !it.startsWith("waits") }
            // Only when every drift is waiting is the fix withheld; one non-waiting drift makes
            // the row fixable.
            val allWaiting = drift.all { it.heldBack?.startsWith("waits") == true }

            // The first distinct key phrase is the title; the rest go in the explanation, e.g.
            // three phrases give "X also B and C. ".
            val title = "${kind.label} ${keys.first()}"
            val also = keys.drop(1).let { rest ->
                when (rest.size) {
                    0 -> ""
                    1 -> "${kind.label} also ${rest[0]}. "
                    else -> "${kind.label} also ${rest.dropLast(1).joinToString(", ")} and ${rest.last()}. "
                }
            }
            val held = heldBack?.let { "The app $it. " } ?: ""
            val why = if (allWaiting) {
                "Renaming turns on once its file names match."
            } else {
                "Switch ${kind.label} back to the household's settings."
            }
            return LibraryHealthRow(
                id = "drift.${kind.name}",
                section = LibraryHealthRow.Section.drift,
                title = title,
                explanation = "$also$held$why".trim(),
                fix = if (allWaiting) null else LibraryHealthRow.Fix.Reapply(kind),
                isSafe = true,
                // Each key with its current and wanted value.
                technicalDetail = drift.joinToString("\n") { "${it.key}: ${it.current} -> ${it.wanted}" },
            )
        }

        fun moviesOutsideRow(finding: ArrLibraryAudit.MovieFinding): LibraryHealthRow =
            LibraryHealthRow(
                id = "movies.outside",
                section = LibraryHealthRow.Section.wrongRoots,
                title =
                    if (finding.outsideLibrary == 1) {
                        "1 movie outside your movie folders"
                    } else {
                        "${finding.outsideLibrary} movies outside your movie folders"
                    },
                explanation =
                    "Radarr keeps them in a folder the household's library does not use. Move them " +
                        "into a movie folder, or set Radarr's root folder to one.",
                fix = null,
                isSafe = false,
                targetFolder = finding.roots.take(1),
                technicalDetail = finding.roots.take(3).joinToString("\n"),
            )

        fun row(f: ArrLibraryAudit.SeriesFinding): LibraryHealthRow =
            when (val k = f.kind) {
                is ArrLibraryAudit.SeriesFinding.Kind.WrongFolder ->
                    LibraryHealthRow(
                        id = f.id,
                        section = LibraryHealthRow.Section.wrongRoots,
                        title = f.title,
                        explanation =
                            if (k.safe) {
                                "Sonarr looks in ${f.currentPath}; its episodes are in ${k.expectedPath}."
                            } else {
                                "Sonarr looks in ${f.currentPath}; the app files it in ${k.expectedPath}, where its episodes are not yet."
                            },
                        fix = if (k.safe) LibraryHealthRow.Fix.Series(f) else null,
                        isSafe = k.safe,
                        targetFolder = if (k.safe) emptyList() else listOf(f.currentPath),
                    )

                is ArrLibraryAudit.SeriesFinding.Kind.SeriesType ->
                    LibraryHealthRow(
                        id = f.id,
                        section = LibraryHealthRow.Section.wrongRoots,
                        title = f.title,
                        explanation =
                            "Sonarr files it as ${if (f.currentType == "anime") "anime" else "a regular series"}, " +
                                "so episode numbers will be wrong.",
                        fix = LibraryHealthRow.Fix.Series(f),
                        isSafe = false,
                    )

                is ArrLibraryAudit.SeriesFinding.Kind.SeasonFolder ->
                    LibraryHealthRow(
                        id = f.id,
                        section = LibraryHealthRow.Section.wrongRoots,
                        title = f.title,
                        explanation =
                            "Sonarr ${if (k.wanted) "puts new episodes straight in the show's folder" else "puts new episodes in season folders"}; " +
                                "the household's library ${if (k.wanted) "uses" else "has none of"} them.",
                        fix = LibraryHealthRow.Fix.Series(f),
                        isSafe = true,
                    )
            }

        // ── Library-scan rows ─────────────────────────────────────────

        fun scanRows(result: LibraryHealthScan.Result): List<LibraryHealthRow> {
            val rows = mutableListOf<LibraryHealthRow>()
            // One row per file that still carries its release name.
            for (path in result.rawNames) {
                rows +=
                    LibraryHealthRow(
                        id = "raw.$path",
                        section = LibraryHealthRow.Section.rawNames,
                        title = folderName(path),
                        explanation = "${lastName(path)} still has its release name. Rename gives it the household's name.",
                        fix = LibraryHealthRow.Fix.Reconcile(listOf(path), keepBest = false),
                        isSafe = true,
                        targetFolder = listOf(path),
                    )
            }
            // Duplicate pairs. Each is two files, so not unattended work; the
            // explanation names which copy survives and that the other goes to
            // the Recycle Bin, so the household reviews the choice.
            for (dup in result.crossRootDuplicates + result.movieDuplicates) {
                rows +=
                    LibraryHealthRow(
                        id = "dup.${dup.label}",
                        section = LibraryHealthRow.Section.duplicates,
                        title = dup.label,
                        explanation =
                            "Two copies, in ${dup.files.joinToString(" and ") { folderName(it) }}. " +
                                "Keep the better one keeps the copy the app's quality rules prefer and " +
                                "moves the other to the Recycle Bin.",
                        fix = LibraryHealthRow.Fix.Reconcile(dup.files, keepBest = true),
                        isSafe = false,
                        targetFolder = dup.files,
                    )
            }
            return rows
        }

        fun lastName(path: String): String =
            path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')

        fun folderName(path: String): String {
            val p = path.trimEnd('/', '\\')
            // Everything before the last separator of either kind; empty when there is none.
            return lastName(p.substring(0, maxOf(p.lastIndexOf('/'), p.lastIndexOf('\\')).coerceAtLeast(0)))
        }

        // ── Wording ───────────────────────────────────────────────────

        /** Household words for an *arr setting key. */
        fun plainName(key: String): String =
            when (key) {
                "renameMovies", "renameEpisodes" -> "keeps release names on import"
                "autoRenameFolders" -> "renames movie folders on its own"
                "movieFolderFormat", "seasonFolderFormat", "seriesFolderFormat" -> "uses its own folder names"
                "standardMovieFormat", "standardEpisodeFormat", "dailyEpisodeFormat", "animeEpisodeFormat" ->
                    "uses its own file names"
                "enableCompletedDownloadHandling" -> "imports releases the app organizes itself"
                else -> "writes punctuation differently"
            }

        // ── Instances ─────────────────────────────────────────────────

        /**
         * The connected instances that have an API key. A key that cannot be
         * read leaves its instance out.
         */
        suspend fun instances(
            sonarr: SonarrConnection?,
            radarr: RadarrConnection?,
            sonarrService: SonarrService,
            radarrService: RadarrService,
            api: (ArrKind, String, String) -> ArrAPI = { kind, url, key -> HttpArrAPI(kind, url, key) },
        ): List<Instance> {
            val out = mutableListOf<Instance>()
            if (sonarr != null && sonarr.isConnected) {
                // A key read that throws is treated like a missing key, leaving that instance out
                // instead of failing the whole list.
                val key = runCatching { sonarrService.getAPIKey(sonarr.id) }.getOrNull()
                if (!key.isNullOrEmpty()) {
                    out += Instance(api(ArrKind.sonarr, sonarr.serverURL, key), sonarr.id) { since ->
                        sonarrService.importHistory(sonarr, since)
                    }
                }
            }
            // Returns early but keeps any Sonarr instance already added.
            if (radarr == null || !radarr.isConnected) return out
            val key = runCatching { radarrService.getAPIKey(radarr.id) }.getOrNull()
            if (!key.isNullOrEmpty()) {
                out += Instance(api(ArrKind.radarr, radarr.serverURL, key), radarr.id) { since ->
                    radarrService.importHistory(radarr, since)
                }
            }
            return out
        }
    }
}
