package ai.zallavel.core.rename

import java.io.File
import java.text.BreakIterator
import java.util.Locale
import java.util.concurrent.CancellationException

/** Swift `URL.pathExtension` — the text after the last dot, with no leading dot. */
val File.swiftPathExtension: String get() = VideoRules.pathExtension(name)

/** Swift `URL.deletingPathExtension().lastPathComponent` — the file name without its extension. */
val File.swiftBaseName: String
    get() {
        val ext = swiftPathExtension
        // The extra 1 drops the dot; "a.mkv" gives "a", and a name with no extension is returned
        // whole.
        return if (ext.isEmpty()) name else name.substring(0, name.length - ext.length - 1)
    }

private val swiftDoubleSyntax =
    "[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?".toRegex()

// Swift's CharacterSet.whitespaces: the tab plus the Unicode space separators.
fun Char.isSwiftWhitespace(): Boolean =
    this == '\t' || Character.getType(this) == Character.SPACE_SEPARATOR.toInt()

/** Swift `String.trimmingCharacters(in: .whitespaces)`. */
fun String.swiftTrimmingWhitespaces(): String {
    var start = 0
    var end = length - 1
    var startFound = false
    // One cursor serves both ends: the start advances until a non-space is found, then the end
    // retreats; an all-space string leaves start past end and yields "".
    while (start <= end) {
        val c = if (!startFound) this[start] else this[end]
        val isWs = c.isSwiftWhitespace()
        when {
            !startFound -> if (!isWs) startFound = true else start++
            else -> if (!isWs) break else end--
        }
    }
    return substring(start, end + 1)
}

/** Swift `String.trimmingCharacters(in: .whitespacesAndNewlines)`. */
fun String.swiftTrimmingWhitespacesAndNewlines(): String {
    var start = 0
    var end = length - 1
    var startFound = false
    while (start <= end) {
        val c = if (!startFound) this[start] else this[end]
        // Kotlin's isWhitespace adds the newlines and other separators the plain whitespace set
        // leaves out.
        val isWs = c.isSwiftWhitespace() || c.isWhitespace()
        when {
            !startFound -> if (!isWs) startFound = true else start++
            else -> if (!isWs) break else end--
        }
    }
    return substring(start, end + 1)
}

/** The string split into extended grapheme clusters (user-perceived characters). */
fun String.swiftCharacters(): List<String> {
    val it = BreakIterator.getCharacterInstance()
    it.setText(this)
    val out = ArrayList<String>()
    var start = it.first()
    var end = it.next()
    // An empty string gives no boundaries after the first, so the result is an empty list.
    while (end != BreakIterator.DONE) {
        out.add(substring(start, end))
        start = end
        end = it.next()
    }
    return out
}

/** Swift `String.count` — the number of extended grapheme clusters. */
val String.swiftCount: Int get() = swiftCharacters().size

/**
 * Swift `Double(String)` init: `nil` unless the **whole** string is a valid number. The bare Kotlin
 * `String.toDoubleOrNull()` also accepts `"d"`/`"D"` suffixes and a hex float, so it over-parses
 * where Swift returns nil.
 */
fun String.swiftDouble(): Double? =
    if (swiftDoubleSyntax.matches(this)) toDoubleOrNull() else null

/** Swift `(try? <expr>)`: evaluates [block], returning null instead of throwing. */
suspend fun <T> tryOrNull(block: suspend () -> T): T? =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

/**
 * Locale.ROOT keeps ASCII digits; 3 becomes "03", while 123 stays "123".
 */
fun pad2(n: Int): String = String.format(Locale.ROOT, "%02d", n)
