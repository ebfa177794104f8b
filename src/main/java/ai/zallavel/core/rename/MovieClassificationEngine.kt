package ai.zallavel.core.rename

import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.tmdb.TMDBMovieDetails
import java.io.File
import java.util.regex.Pattern

/**
 * Classifies a movie into a category rule.
 *
 * Three-tier matching, in priority order across rules:
 *   1. Whole-phrase TMDB keywords.
 *   2. Whole-word test against the movie title (original or localized).
 *   3. Whole-word test against the overview, with a threshold gate.
 * The same word bank ([MovieCategoryRule.keywords]) drives every tier.
 */
internal object MovieClassificationEngine {
    enum class MatchSource(val rawValue: String) {
        tmdbKeywords("TMDB keywords"),
        title("title"),
        overview("overview"),
    }

    data class ClassificationResult(
        val matchedRule: MovieCategoryRule?,
        val resolvedFolderURL: File?,
        val categoryName: String?,
        /** Where the match landed (tmdbKeywords/title/overview); null when no rule matched. */
        var matchSource: MatchSource? = null,
    )

    fun classify(
        movieDetails: TMDBMovieDetails,
        rules: List<MovieCategoryRule>,
    ): ClassificationResult {
        /**
         * Rules without a folder path are skipped, so a matched rule always has a path, though
         * resolveFolderURL still returns null for an empty targetDirectory.
         */
        val activeRules = rules.filter { it.isEnabled && it.hasFolderPath }
        if (activeRules.isEmpty()) return ClassificationResult(null, null, null)

        val tmdbKeywordSet = movieDetails.keywords?.keywords
            ?.mapNotNull { it.name?.lowercase() }
            ?.toSet()
            .orEmpty()
        /**
         * A missing original title becomes "", which wordsFound rejects at once, so only the
         * localized title can match.
         */
        val titles = listOf(movieDetails.title, movieDetails.originalTitle.orEmpty())
        val overviewText = movieDetails.overview.orEmpty()

        /**
         * Rule order is priority: the first rule matching on any tier wins, even if a later rule
         * would match on a stronger tier.
         */
        for (rule in activeRules) {
            // A rule with no keywords can never match, so it is skipped without scanning.
            if (rule.keywords.isEmpty()) continue

            val source: MatchSource? = when {
                // 1 — whole-phrase against TMDB keywords.
                matchesKeywords(tmdbKeywordSet, rule.keywords) -> MatchSource.tmdbKeywords
                // 2 — whole-word against title.
                titles.any { wordsFound(it, rule.keywords).isNotEmpty() } -> MatchSource.title
                // 3 — whole-word overlap with overview, threshold-gated.
                wordsFound(overviewText, rule.keywords).size >= overviewMatchThreshold -> MatchSource.overview
                else -> null
            }

            if (source != null) {
                return ClassificationResult(rule, resolveFolderURL(rule), rule.name, source)
            }
        }

        return ClassificationResult(null, null, null)
    }

    // Minimum number of distinct rule keywords the overview must contain.
    const val overviewMatchThreshold = 2

    // Whole-phrase match against the TMDB keyword set.
    private fun matchesKeywords(tmdbKeywords: Set<String>, ruleKeywords: List<String>): Boolean =
        ruleKeywords.any { kw -> tmdbKeywords.contains(kw.lowercase()) }

    /**
     * The overlap engine.
     *
     * @param text Title or overview text to scan.
     * @param ruleKeywords Keywords configured for a rule.
     * @return Rule keywords that appear as whole words in `text`, lowercased.
     */
    fun wordsFound(text: String, ruleKeywords: List<String>): Set<String> {
        if (text.isEmpty()) return emptySet()
        val found = mutableSetOf<String>()

        for (keyword in ruleKeywords) {
            // Trim whitespace, then a case-insensitive whole-word test. The
            // boundaries are explicit lookarounds: a neighbor counts as a word
            // character only when it is a \p{L} letter or \p{N} number, so
            // combining marks do not block a match. The keyword is
            // Pattern.quoted so regex metacharacters (e.g. "C++") are literal.
            val normalizedKeyword = keyword.swiftTrimmingWhitespaces().lowercase()
            // A keyword of only whitespace would compile to an empty pattern that matches
            // everywhere.
            if (normalizedKeyword.isEmpty()) continue

            // For "C++", Pattern.quote keeps the pluses literal, and the trailing lookahead still
            // succeeds after "+" because "+" is neither letter nor number.
            val pattern = "(?<![\\p{L}\\p{N}])${Pattern.quote(normalizedKeyword)}(?![\\p{L}\\p{N}])"
            val regex = Pattern.compile(pattern, Pattern.UNICODE_CASE or Pattern.CASE_INSENSITIVE)
            if (regex.matcher(text).find()) {
                found.add(normalizedKeyword)
            }
        }

        return found
    }

    // Resolve rule.targetDirectory (absolute path) to a directory File.
    private fun resolveFolderURL(rule: MovieCategoryRule): File? =
        if (rule.targetDirectory.isEmpty()) null else File(rule.targetDirectory)
}
