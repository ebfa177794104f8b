package ai.zallavel.core.arr

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps an *arr's naming and notification settings on what the app needs.
 *
 * A field that differs from what the guard wants is rewritten, unless the app already
 * wrote it within the last [WRITE_INTERVAL]: a setting someone keeps changing back is
 * reported every run but overwritten at most once per interval. The writes are debounced
 * by a ledger the guard itself owns.
 *
 * Before the guard first changes anything it backs the *arr's settings up to disk.
 */
class ArrConfigEnforcer(
    private val store: KeyValueStore,
    /** Where per-instance original-settings backups live. */
    private val backupFolder: File,
) {
    /**
     * One field whose current value differs from what the guard wants, kept whether it is written
     * or held back.
     */
    data class Drift(
        val kind: ArrKind,
        /** The API section path the field lives in. */
        val section: String,
        val key: String,
        /** What the *arr reports right now, formatted for display. */
        val current: String,
        /** What the guard wants it to report. */
        val wanted: String,
        /**
         * Why the field was left alone this run even though it differs from [wanted],
         * or null when the guard actually rewrites it.
         */
        val heldBack: String? = null,
    ) {
        /**
         * For example "Sonarr.naming.renameEpisodes", given the label shown.
         */
        val id: String get() = "${kind.label}.$section.$key"
    }

    /**
     * The result of one run. error holds the last failure; drift, changes and notes keep adding up
     * across both passes.
     */
    data class Outcome(
        val drift: MutableList<Drift> = mutableListOf(),
        val changes: MutableList<String> = mutableListOf(),
        val notes: MutableList<String> = mutableListOf(),
        var error: String? = null,
    )

    /**
     * Reads the *arr's settings, reports what differs from [formats], and unless [dryRun]
     * writes the differing fields back. [force] ignores the write interval.
     */
    suspend fun run(
        api: ArrAPI,
        instance: String,
        formats: ArrNamingScheme.Formats,
        watcherFiles: Boolean,
        dryRun: Boolean,
        force: Boolean = false,
        now: Instant = Instant.now(),
    ): Outcome {
        val outcome = Outcome()
        val kind = api.kind
        val fields = when (kind) {
            ArrKind.sonarr -> ArrNamingScheme.sonarrFields(formats, watcherFiles)
            else -> ArrNamingScheme.radarrFields(formats, watcherFiles)
        }
        val renameCapability = when (kind) {
            ArrKind.sonarr -> formats.unexpressibleEpisodes
            else -> formats.unexpressibleMovies
        }
        val renameCapabilityKey = if (kind == ArrKind.sonarr) "renameEpisodes" else "renameMovies"

        // Formats the *arr cannot express keep its rename toggle off; say why.
        for (reason in renameCapability) {
            outcome.notes.add(
                "${kind.label} keeps $renameCapabilityKey off: $reason. " +
                    "The app renames what ${kind.label} imports instead.",
            )
        }

        // Group by section so each section is one GET and at most two PUTs.
        val sections = HashMap<ArrNamingScheme.Field.Section, JSONObject>()
        try {
            // Each section is requested once, however many fields share it.
            for (section in fields.map { it.section }.distinct()) {
                val body = api.get("/api/v3/config/${section.path}") as? JSONObject
                    ?: run {
                        outcome.error = "${kind.label} returned no ${section.path} settings"
                        // One missing section aborts the whole run before anything is written, so
                        // no section is changed on partial information.
                        return outcome
                    }
                sections[section] = body
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops. Every other failure becomes
            // the outcome's error.
            if (e is CancellationException) throw e
            outcome.error = "${kind.label} settings could not be read: ${e.message}"
            return outcome
        }

        // The instance's settings before anything touched them, for the backup. The sections
        // are copies rather than references because they are about to be mutated, and the
        // backup has to keep the original.
        val original: Map<ArrNamingScheme.Field.Section, JSONObject> =
            sections.mapValues { (_, section) -> JSONObject(section.toString()) }

        // Two passes, because the field gated on the others is only turned on once they
        // are correct.
        for (dependentPass in listOf(false, true)) {
            val dirty = LinkedHashSet<ArrNamingScheme.Field.Section>()
            // Each field about to be written, with the value it replaces, for the report.
            val before = mutableListOf<Pair<ArrNamingScheme.Field, ArrJSONValue>>()
            // The pass with false runs first, so the formats are written and read back before the
            // fields that depend on them.
            for (field in fields.filter { it.needsFormatsInPlace == dependentPass }) {
                val section = sections[field.section] ?: continue
                if (!section.has(field.key)) {
                    outcome.notes.add(
                        "${kind.label} has no ${field.key} setting in this version; left alone.",
                    )
                    continue
                }
                val current = ArrJSONValue.of(section.opt(field.key))
                if (current == field.wanted) continue
                // A version that stores the field as a number while the guard wants text is
                // left alone rather than given a value of the wrong type.
                if (current is ArrJSONValue.Num && field.wanted is ArrJSONValue.Str) {
                    outcome.notes.add(
                        "${kind.label} stores ${field.key} as a number in this version; left alone.",
                    )
                    continue
                }

                // The backstop debounce: if the app wrote this field recently and it has
                // changed again, someone else is in that setting — leave it and say so.
                val lastWrite = lastWrite(instance, field)
                // With a 24-hour interval, a write 23 hours ago is within the interval; one 24
                // hours ago is not.
                val withinInterval = lastWrite != null &&
                    Duration.between(lastWrite, now) < WRITE_INTERVAL

                // A field that relies on the formats is only turned on once those read back
                // equal to what the guard wants.
                val holdForFormats =
                    dependentPass && field.wanted == ArrJSONValue.Bool(true) &&
                        !formatsInPlace(fields, sections)

                val heldBack = when {
                    holdForFormats ->
                        "waits until ${kind.label}'s formats read back equal to the app's"
                    // force skips only the interval. A field waiting on the formats stays held.
                    !force && withinInterval -> {
                        // A write stamped Mar 3, 10:00 may be repeated after Mar 4, 10:00.
                        val next = lastWrite!!.plus(WRITE_INTERVAL)
                        "set by the app ${stamp(lastWrite)} and changed back since; set again after ${stamp(next)}"
                    }
                    else -> null
                }

                outcome.drift.add(Drift(kind, field.section.path, field.key, current.display, field.wanted.display, heldBack))
                // A dry run still records drift, with heldBack null for the fields that would be
                // written.
                if (heldBack != null || dryRun) continue

                section.put(field.key, field.wanted.json)
                dirty.add(field.section)
                before.add(field to current)
            }

            // A pass with nothing to write skips the backup entirely, so a dry run or an all-held
            // run never creates a file.
            if (dirty.isEmpty()) continue

            // Before the first write, keep the settings exactly as they were.
            backUp(kind, instance, original, now)?.let {
                outcome.error = it
                AppLogger.error("Library guard: $it")
                return outcome
            }

            val attempted = HashSet<ArrNamingScheme.Field.Section>()
            for (section in dirty) {
                val body = sections[section] ?: continue
                val id = body.opt("id")
                // The PUT path needs the id. Other dirty sections are still tried, and the error
                // keeps the last message.
                if (id == null) {
                    // A section without its id cannot be saved; leave it and say so.
                    outcome.error = "${kind.label} sent its ${section.path} settings without an id, " +
                        "so they cannot be saved"
                    AppLogger.error("Library guard: ${outcome.error}")
                    continue
                }
                attempted.add(section)
                try {
                    // The *arr answers with the saved section; keep it for the read-back below.
                    val saved = api.send("PUT", "/api/v3/config/${section.path}/$id", body)
                    if (saved is JSONObject) sections[section] = saved
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // It attempted the write, so the debounce stops it trying again in a loop.
                    holdAttempted(before, attempted, instance, now)
                    outcome.error = "${kind.label} refused the ${section.path} change: ${e.message}"
                    AppLogger.error("Library guard: ${outcome.error}")
                    return outcome
                }
            }
            // The write was attempted whether or not it took, so the debounce starts now.
            holdAttempted(before, attempted, instance, now)
            for ((field, was) in before) {
                if (field.section !in attempted) continue
                // This is the section the PUT answered with. If the answer was not a JSON object,
                // the body sent is still in the map, so the field reads back as the value the
                // guard put into it.
                val after = ArrJSONValue.of(sections[field.section]?.opt(field.key))
                if (after != field.wanted) {
                    outcome.error =
                        "${kind.label} answered ${field.key} = ${after.display} " +
                            "after the app set ${field.wanted.display}"
                    continue
                }
                // Only fields that read back as wanted lose their drift entry. A field the *arr
                // answered differently keeps its entry and sets the error instead. The match is on
                // key and section path alone, which is enough because every entry in one run has
                // the same kind.
                outcome.drift.removeAll { it.key == field.key && it.section == field.section.path }
                val change = "${kind.label} ${field.section.path} ${field.key}: " +
                    "from ${was.display} to ${after.display}"
                outcome.changes.add(change)
                AppLogger.info("Library guard set $change")
            }
        }

        return outcome
    }

    /**
     * Whether every naming field that does not itself wait on the formats reads back as the
     * guard wants it. A section or field the *arr does not have counts as in place.
     */
    private fun formatsInPlace(
        fields: List<ArrNamingScheme.Field>,
        sections: Map<ArrNamingScheme.Field.Section, JSONObject>,
    ): Boolean = fields
        .filter { !it.needsFormatsInPlace && it.section == ArrNamingScheme.Field.Section.naming }
        .all { field ->
            val section = sections[field.section] ?: return@all true
            // A field the *arr lacks cannot block the gated field, matching how run leaves it
            // alone.
            if (!section.has(field.key)) return@all true
            ArrJSONValue.of(section.opt(field.key)) == field.wanted
        }

    private fun ledger(): JSONObject =
        store.getString(LEDGER_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    /**
     * For instance "main" and the naming field renameEpisodes, the entry is
     * "main.naming.renameEpisodes".
     */
    private fun entry(instance: String, field: ArrNamingScheme.Field): String =
        "$instance.${field.section.path}.${field.key}"

    private fun lastWrite(instance: String, field: ArrNamingScheme.Field): Instant? {
        // A missing entry reads as -1 and means never written. Times are whole epoch seconds.
        val seconds = ledger().optLong(entry(instance, field), -1L)
        return if (seconds >= 0L) Instant.ofEpochSecond(seconds) else null
    }

    private fun recordWrite(instance: String, field: ArrNamingScheme.Field, at: Instant) {
        // The whole ledger is reparsed and stored again for each field, and commit writes it
        // before returning.
        store.edit().putString(LEDGER_KEY, ledger().put(entry(instance, field), at.epochSecond).toString()).commit()
    }

    /** File that holds [kind]'s original settings, as captured before the guard first wrote. */
    fun backupFile(kind: ArrKind, instance: String): File =
        File(backupFolder, "${kind.name}-$instance.json")

    /**
     * Keeps the instance's settings as the guard found them, one file per instance. Writing it
     * temporary-then-atomic-move means a crash mid-write cannot leave a half-file that reads as
     * a backup. A section already in the file is never replaced, so the first saved value wins.
     *
     * The file is a union rather than a snapshot, so a section that was read later still has a
     * recorded original.
     *
     * Returns why nothing can be changed, or null when the change may proceed.
     */
    private fun backUp(
        kind: ArrKind,
        instance: String,
        original: Map<ArrNamingScheme.Field.Section, JSONObject>,
        now: Instant,
    ): String? {
        val file = backupFile(kind, instance)
        return try {
            val existing = if (file.exists()) {
                // An existing file that does not parse stops all changes, rather than being
                // overwritten and losing the recorded originals.
                runCatching { JSONObject(file.readText()) }.getOrNull()
                    ?: error("the saved backup could not be read")
            } else {
                if (!backupFolder.isDirectory && !backupFolder.mkdirs()) {
                    error("could not create ${backupFolder.path}")
                }
                // When this instance was first backed up.
                JSONObject().put("savedAt", now.toString())
            }
            // Only sections the file lacks are added. A section saved by an earlier run keeps its
            // first value even if the *arr has changed since.
            val missing = original.filterKeys { !existing.has(it.path) }
            if (missing.isEmpty()) return null
            missing.forEach { (section, value) -> existing.put(section.path, value) }

            // The temporary file sits in the same folder as the target, so the move stays on one
            // file system.
            val tmp = File(backupFolder, "${file.name}.tmp")
            tmp.writeText(existing.toString(2))
            try {
                Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // Where the file system cannot move atomically, the plain replace still keeps the
                // temporary-then-rename order.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            AppLogger.info(
                "Library guard saved ${kind.label}'s settings before changing them: ${file.path}",
            )
            null
        } catch (e: Exception) {
            "${kind.label}'s settings could not be backed up (${e.message}), so nothing was changed"
        }
    }

    /**
     * Records a write for every pending field whose section was attempted, whether or not the
     * write landed, so the next run does not immediately write it again.
     */
    private fun holdAttempted(
        before: List<Pair<ArrNamingScheme.Field, ArrJSONValue>>,
        attempted: Set<ArrNamingScheme.Field.Section>,
        instance: String,
        now: Instant,
    ) {
        for ((field, _) in before) {
            if (field.section in attempted) {
                recordWrite(instance, field, now)
            }
        }
    }

    companion object {
        val WRITE_INTERVAL: Duration = Duration.ofHours(24)
        const val LEDGER_KEY = "arrConfigWriteLedger"

        /**
         * Locale.US keeps the month abbreviations the same on every device.
         */
        private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.US)

        private fun stamp(i: Instant): String =
            STAMP.format(i.atZone(ZoneId.systemDefault()))

        /** The JSON objects in [any] when it is a JSON array; otherwise empty. */
        fun objects(any: Any?): List<JSONObject> = when (any) {
            is JSONArray -> (0 until any.length()).mapNotNull { any.optJSONObject(it) }
            else -> emptyList()
        }
    }
}
