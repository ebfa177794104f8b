package ai.zallavel.core.rename

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Constants and stateless helpers used by the renamer engine.
 */
internal object AppRenamerEngineStatics {

    // MARK: Compiled regex constants

    private val genericEpisodeTitle: Regex = icu("^(Episode\\s+(\\d+|[IVXLCDM]+|TBA|TBD)|TBA|TBD)$", ignoreCase = true)
    /**
     * "u-M-d" takes unpadded months and days, so "2021-3-7" and "2021-03-07" both parse.
     */
    private val isoDateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("u-M-d", Locale.US)

    // MARK: Release-group sets

    val animeReleaseGroups: Set<String> = setOf(
        "subsplease","erairaws","horriblesubs","judas","yameii","subsplus",
        "ember","ggez","asw","dkb","animetime","commie","ohysraws",
        "leopardraws","doki","coalgirls","thora","deadfish","kaidubs","golumpa",
        "cerberus","sallysubs","setsugen","tsundereraws","bdub","vodes",
        "asenshi","cleo","kawaikaraws","animekaizoku","tenrai","hs"
    )

    val westernReleaseGroups: Set<String> = setOf(
        "rarbg","yts","sparks","rovers","dimension","lol","ettv","eztv",
        "fgt","fleet","ntb","ctrlhd","playback","don","hulu","nf",
        "amzn","dsnp","atvp","pcok","max","pmtp","cakes","flux",
        "tepes","nogrp","ntg","cmrg","evolve","kings","sigma","hone",
        "megusta","yify","ganool","fum","telly","glhf"
    )

    // MARK: Helpers

    fun isGenericEpisodeTitle(title: String): Boolean {
        // The pattern is anchored, so the whole trimmed title must be generic: "Episode 12" or
        // "TBA" match, while "Episode 12: Return" does not.
        return genericEpisodeTitle.containsMatchIn(title.swiftTrimmingWhitespaces())
    }

    /**
     * Makes [s] safe to use as a file name.
     */
    fun sanitizedForFilename(s: String): String {
        // Replace runs of / with -
        var result = icu("/+").replace(s, "-")
        // Strip colons
        result = result.replace(":", "")
        // Strip the remaining illegal chars: \ * ? " < > |
        result = result.filterNot { it in "\\*?\"<>|" }
        // Collapse runs of whitespace
        result = icu("\\s{2,}").replace(result, " ")
        // Trim leading/trailing whitespace and dots
        result = result.trim { it.isSwiftWhitespace() || it.isWhitespace() || it == '.' }
        // Drop control characters, then guard reserved device names
        return PathRules.guardReservedName(result.filter { it.code >= 0x20 })
    }

    /**
     * Roots are tried in list order, and the first one already holding a folder of that name wins.
     */
    fun existingShowFolderRoot(folderName: String, roots: List<File>): File? {
        if (folderName.isEmpty()) return null
        return roots.firstOrNull { File(it, folderName).isDirectory }
    }

    /**
     * Delegates to [getNormalizedLanguageCode].
     */
    fun normalizeLanguageCode(code: String): String = getNormalizedLanguageCode(code)

    /**
     * True when a TMDB runtime of 1–10 minutes is more than an hour away from the
     * file's duration.
     */
    fun isSevereRuntimeMismatch(fileSeconds: Double, tmdbRuntimeMinutes: Int): Boolean {
        // Only very short listed runtimes are checked; longer ones and zero or negative values
        // never count as severe.
        if (tmdbRuntimeMinutes !in 1..10) return false
        // For example, a 5400 s file against a 10 minute runtime is 80 minutes off, which is
        // severe.
        val deltaMinutes = abs(fileSeconds - tmdbRuntimeMinutes * 60.0) / 60.0
        return deltaMinutes > 60.0
    }

    /**
     * Formats [seconds] as "Xh Ym" or "Ym", rounded up to whole minutes.
     */
    fun formatDuration(seconds: Double): String {
        // Rounding up means 61 s gives "2m" and 3601 s gives "1h 1m"; 0 s gives "0m".
        val totalMinutes = ceil(seconds / 60.0).toInt()
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m"
    }

    fun parseIsoDate(s: String): LocalDate? = try {
        LocalDate.parse(s, isoDateFormatter)
    } catch (_: DateTimeParseException) {
        null
    }
}

/**
 * Compiles a pattern written in the ICU regular-expression syntax the engine's patterns use; the
 * JDK's java.util.regex reads the same constructs these patterns rely on.
 */
internal fun icu(pattern: String, ignoreCase: Boolean = false): Regex =
    if (ignoreCase) Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)
