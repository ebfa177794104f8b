/*
 * Helpers on the polling service's companion that judge release and queue names: they flag
 * hash-like, unseparated or executable-looking names as garbage, spot season packs, test whether a
 * release title matches an expected title or its alternates, and pull out and rank a resolution.
 * Each function is stateless and leans on regexes held on the companion.
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ArrQueueItem
import ai.zallavel.core.arr.hasPlaceholderTitle
import java.util.Locale

/**
 * Placeholder, null and empty titles return false here, while isGarbageReleaseName treats a blank
 * name as garbage.
 */
fun StatusPollingService.Companion.isGarbageQueueTitle(item: ArrQueueItem): Boolean {
    if (item.hasPlaceholderTitle) return false
    val title = item.title
    if (title.isNullOrEmpty()) return false
    return isGarbageReleaseName(title)
}

fun StatusPollingService.Companion.isGarbageReleaseName(name: String): Boolean {
    val trimmed = name.trim()
    if (trimmed.isEmpty()) return true
    if (hexHashRegex.containsMatchIn(trimmed)) return true
    if (base64Regex.containsMatchIn(trimmed)) return true
    val hasSeparators = trimmed.any { it == '.' || it == ' ' || it == '-' || it == '_' }
    // With no separators, more than 16 characters counts as garbage: a 17-character blob returns
    // true, a 16-character one goes on to the later checks.
    if (!hasSeparators && trimmed.length > 16) return true
    if (uuidHexRegex.containsMatchIn(trimmed)) return true
    val stripped = separatorStripRegex.replace(trimmed, "")
    // Separators are stripped first, so a hex run split by dots or dashes still counts once it
    // reaches 32 characters.
    if (stripped.length >= 32 && pureHexRegex.containsMatchIn(stripped)) return true
    val lower = trimmed.lowercase()
    val dangerousExtensions = listOf(
        ".exe", ".msi", ".bat", ".cmd", ".scr", ".com", ".ps1", ".vbs"
    )
    // Besides the trailing extensions, an embedded ".exe." or ".exe " also returns true, as in
    // "movie.exe.mkv".
    if (dangerousExtensions.any { lower.endsWith(it) } ||
        lower.endsWith(".js.exe") || lower.contains(".exe.") || lower.contains(".exe ")
    ) return true
    return false
}

fun StatusPollingService.Companion.isTVSeasonPackTitle(title: String): Boolean {
    if (seasonPatternRegex.containsMatchIn(title)) return true
    if (seasonWordRegex.containsMatchIn(title)) return true
    if (completeSeasonRegex.containsMatchIn(title)) return true
    return false
}

fun StatusPollingService.Companion.releaseTitleIsRelevant(
    releaseTitle: String?,
    expectedTitle: String,
    alternateTitles: List<String> = emptyList(),
): Boolean {
    // A missing release title is treated as relevant rather than rejected.
    if (releaseTitle.isNullOrEmpty()) return true
    val releaseLower = releaseTitle.lowercase()

    var anyTitleHadSignificantWords = false
    for (title in listOf(expectedTitle) + alternateTitles) {
        val titleLower = title.lowercase()
        val words = titleLower
            .split(Regex("[^\\p{L}\\p{M}\\p{N}]"))
            .filter { it.length >= 3 && it !in relevanceStopWords && !yearWordRegex.containsMatchIn(it) }
        if (words.isEmpty()) continue
        anyTitleHadSignificantWords = true

        // Short titles need every significant word; longer ones need at least two.
        val matchingWords = words.filter { releaseLower.contains(it) }
        // One significant word needs one match; two or more need two, so a four-word title passes
        // when any two of its words appear.
        val requiredMatches = minOf(words.size, 2)
        if (matchingWords.size >= requiredMatches) return true
    }

    // When no title yields a significant word, relevance can't be judged, so the release passes.
    if (!anyTitleHadSignificantWords) return true
    return false
}

fun StatusPollingService.Companion.extractResolution(from: String?): String? {
    val qs = from?.lowercase() ?: return null
    // The first match in the string wins, so "1080p then 2160p" yields "1080p".
    Regex("(2160|1080|720|480)p").find(qs)?.let { return it.value }
    if (qs.contains("4k") || qs.contains("uhd")) return "2160p"
    return null
}

fun StatusPollingService.Companion.resolutionOrder(resolution: String?): Int {
    // Null and unknown values map to 0, which sorts below "480p".
    return when (resolution?.lowercase()) {
        "2160p" -> 4
        "1080p" -> 3
        "720p" -> 2
        "480p" -> 1
        else -> 0
    }
}
