package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.nio.file.Files
import java.text.BreakIterator
import java.time.Instant
import java.util.regex.PatternSyntaxException

// An invalid pattern is logged and replaced by a regex that never matches.
internal fun safeRegex(pattern: String, options: Set<RegexOption> = emptySet()): Regex {
    return try {
        Regex(pattern, options)
    } catch (error: PatternSyntaxException) {
        AppLogger.error("Invalid regex pattern: $pattern - ${error.description}")
        // "(?!)" is an empty negative lookahead, which fails at every position, so callers get a
        // usable Regex that matches nothing.
        Regex("(?!)")
    }
}

internal fun safeRegex(pattern: String, option: RegexOption): Regex =
    safeRegex(pattern, setOf(option))

internal fun compileOrNull(pattern: String, vararg options: RegexOption): Regex? =
    try {
        Regex(pattern, options.toSet())
    } catch (_: PatternSyntaxException) {
        null
    }

// Accepts only an optional sign followed by ASCII digits.
fun swiftInt(text: String): Int? {
    if (text.isEmpty()) return null
    val body = if (text[0] == '+' || text[0] == '-') text.substring(1) else text
    if (body.isEmpty()) return null
    if (!body.all { it in '0'..'9' }) return null
    // The digit check above keeps out forms toIntOrNull alone would not; values past Int range
    // still give null here.
    return text.toIntOrNull()
}

fun isSwiftNumber(c: Char): Boolean {
    // Any Unicode number category counts, so digits from other scripts, Roman numeral letters and
    // fractions such as '½' all pass.
    val type = Character.getType(c).toByte()
    return type == Character.DECIMAL_DIGIT_NUMBER ||
        type == Character.LETTER_NUMBER ||
        type == Character.OTHER_NUMBER
}

fun graphemeCount(s: String): Int {
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(s)
    var n = 0
    // Counts grapheme clusters, not chars: "e" plus a combining accent gives 1, and an empty
    // string gives 0.
    while (iterator.next() != BreakIterator.DONE) {
        n++
    }
    return n
}

// Returns the first n user-perceived characters of s.
fun graphemePrefix(s: String, n: Int): String {
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(s)
    var end = 0
    for (count in 0 until n) {
        val next = iterator.next()
        if (next == BreakIterator.DONE) break
        // End stays on a cluster boundary, so a combining mark is never cut off; n of 0 or less
        // gives "".
        end = next
    }
    return s.substring(0, end)
}

// Trims whitespace but keeps line breaks and other vertical separators.
fun trimWhitespaces(s: String): String =
    s.trim {
        it.isWhitespace() && it != '\n' && it != '\r' && it != '\u2028' &&
            it != '\u2029' && it != '\u000B' && it != '\u000C' && it != '\u0085'
    }

fun pathExtension(name: String): String {
    val idx = name.lastIndexOf('.')
    // An index of 0 means a leading dot, so ".bashrc" has no extension; "a.tar.gz" gives "gz" and
    // "name." gives "".
    return if (idx > 0) name.substring(idx + 1) else ""
}

fun deletingPathExtension(name: String): String {
    val idx = name.lastIndexOf('.')
    return if (idx > 0) name.substring(0, idx) else name
}

fun swiftSplit(s: String): List<String> =
    s.split(" ").filter { it.isNotEmpty() }

fun resultCacheKey(file: File): String =
    file.absoluteFile.normalize().path

fun fileSize(file: File): Long? =
    try {
        // Any failure, such as a missing file or a denied access, yields null instead of throwing.
        Files.size(file.toPath())
    } catch (_: Exception) {
        null
    }

fun secondsSince(since: Instant): Double =
    (Instant.now().toEpochMilli() - since.toEpochMilli()) / 1000.0

val Throwable.description: String
    get() = message ?: toString()
