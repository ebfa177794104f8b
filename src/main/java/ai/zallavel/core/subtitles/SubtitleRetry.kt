package ai.zallavel.core.subtitles

import java.io.File
import java.time.Duration
import java.time.Instant

/**
 * The rules [SubtitleRetryQueue] applies to its pending list and to the files on disk: when an
 * entry is due, when it is given up, and how a subtitle sidecar is recognised next to its video.
 * Pure functions, so a sweep's decisions follow from the list and the folder listing alone.
 */
object SubtitleRetry {
    /** Extensions a downloaded or release-provided subtitle sidecar carries. */
    val subtitleExtensions: Set<String> = setOf("srt", "ass", "ssa", "sub", "vtt")

    /** An entry is retried at most this often. */
    val retryInterval: Duration = Duration.ofHours(6)

    /** An entry still without a subtitle this long after its first miss is given up. */
    val maximumAge: Duration = Duration.ofDays(14)

    /** The queue never holds more entries than this; the oldest misses go first. */
    const val MAXIMUM_ENTRIES = 500

    /** Tags after the language code that say what kind of subtitle it is, not which language. */
    private val qualifierTags = setOf("forced", "sdh", "hi", "cc", "default")

    /** Drops entries past [maximumAge] and keeps the newest [MAXIMUM_ENTRIES] misses. */
    fun pruned(entries: List<PendingSubtitle>, now: Instant): List<PendingSubtitle> =
        entries.filter { Duration.between(it.firstMissed, now) < maximumAge }
            .sortedBy { it.firstMissed }
            .takeLast(MAXIMUM_ENTRIES)

    /**
     * Adds [entry], replacing an entry for the same path. The replaced entry's first miss is
     * kept, so a file missed again is still given up on time.
     */
    fun adding(entry: PendingSubtitle, entries: List<PendingSubtitle>): List<PendingSubtitle> {
        val existing = entries.firstOrNull { it.path == entry.path }
        val merged = if (existing != null) {
            // The earlier first miss wins, so re-adding a file never pushes back the day it is
            // given up.
            entry.copy(firstMissed = minOf(existing.firstMissed, entry.firstMissed))
        } else {
            entry
        }
        // The merged entry goes to the end of the list, whatever position the old one held.
        return entries.filterNot { it.path == entry.path } + merged
    }

    /**
     * Entries to try now: those never retried since they were recorded (so a miss recorded by
     * the sweep's own seeding is tried in that sweep) and those last tried [retryInterval] ago.
     */
    fun due(entries: List<PendingSubtitle>, now: Instant): List<PendingSubtitle> =
        entries.filter { it.lastTried == it.firstMissed || Duration.between(it.lastTried, now) >= retryInterval }

    /** True when a sidecar for [video] ("Name.srt", "Name.en.srt", ...) is among [siblingNames]. */
    fun hasSidecar(video: File, siblingNames: List<String>): Boolean {
        val stem = videoStem(video.name)
        return siblingNames.any { name ->
            val ext = name.substringAfterLast('.', "").lowercase()
            // A plain stem match covers "Name.srt". The prefix check covers "Name.en.srt", whose
            // own stem is "Name.en".
            ext in subtitleExtensions && (videoStem(name) == stem || name.startsWith("$stem."))
        }
    }

    /** A file name without its last extension. */
    fun videoStem(fileName: String): String {
        val dot = fileName.lastIndexOf('.')
        // With dot > 0, a name that only starts with a dot, such as ".srt", is kept whole.
        return if (dot > 0) fileName.substring(0, dot) else fileName
    }

    /** A title reduced to lowercase letters and digits, so "The Office (US)" and "the.office.us" meet. */
    fun normalized(title: String): String =
        title.lowercase().filter { it.isLetterOrDigit() }

    /**
     * The language code a sidecar's name carries before its extension ("Show - S01E02.en.srt"
     * gives "en", "Show.de.forced.srt" gives "de"), or null when it names none.
     */
    fun subtitleLanguage(fileName: String): String? {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        if (ext !in subtitleExtensions) return null
        val parts = videoStem(fileName).split('.')
        if (parts.size < 2) return null
        // Parts are read from the right and qualifiers are skipped. The first other part decides.
        // "Show.de.forced.srt" gives "de". "Show.Name.srt" gives null, because "name" is four
        // letters.
        for (part in parts.drop(1).asReversed()) {
            val tag = part.lowercase()
            if (tag in qualifierTags) continue
            return tag.takeIf { it.length in 2..3 && it.all { c -> c in 'a'..'z' } }
        }
        return null
    }

    /**
     * For a sidecar written beside a video ("Season 01/Show - S01E03.en.srt"), the stem of the
     * video it names ("Show - S01E03"). Null for anything else: not a subtitle, no language tag,
     * or a file inside a release's own subtitle folder, which is never ours to move.
     */
    fun misplacedSidecarVideoStem(relativePath: String): String? {
        val components = relativePath.replace('\\', '/').split('/').filter { it.isNotEmpty() }
        val name = components.lastOrNull() ?: return null
        // Any folder named subs or subtitles anywhere above the file rules it out, not just its
        // direct parent.
        if (components.dropLast(1).any { it.lowercase() in setOf("subs", "subtitles") }) return null
        val language = subtitleLanguage(name) ?: return null
        var stem = videoStem(name)
        // Strips trailing qualifiers, so "Show - S01E03.en.forced" becomes "Show - S01E03.en"
        // before the language is checked.
        while (true) {
            val tag = stem.substringAfterLast('.', "").lowercase()
            if (tag in qualifierTags) stem = videoStem(stem) else break
        }
        if (!stem.lowercase().endsWith(".$language")) return null
        // "Show - S01E03.en" minus ".en" gives "Show - S01E03". An empty result gives null.
        return stem.dropLast(language.length + 1).takeIf { it.isNotEmpty() }
    }
}
