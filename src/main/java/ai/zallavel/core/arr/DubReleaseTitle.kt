package ai.zallavel.core.arr

/**
 * Classifies a release title's dub nature for Orgo's **dub floor** checks. Every matcher is a
 * case-insensitive Regex over the title.
 *
 * Two rules:
 *  - [audioTrackTokenPatterns] match bare MULTi / DUAL tokens but not dual-subtitle tags
 *    (Multi Subs / Dual Sub); [hasMultipleAudioTracks] also accepts the spaced / joined forms
 *    (DUAL Audio / DUAL.Audio / Dual-Audio / DualAudio).
 *  - [dubTokenPatterns] matches a token dub (MULTi / DUAL) unless the title names another
 *    language without also naming the preferred one.
 *
 * [sonarrRequiredTerms] composes the grab guard: literal dub keywords plus every token
 * pattern wrapped in `/…/i` for Sonarr's slash-regex requiredTerms.
 */
object DubReleaseTitle {

    /** Token-shaped audio-track tags (MULTi / DUAL), each excluding a following "sub" / "subs". */
    val audioTrackTokenPatterns: List<String> = listOf(
        "\\bmulti\\b(?![ ._-]?subs?\\b)",
        "\\bdual\\b(?![ ._-]?subs?\\b)",
    )

    /** Spaced / joined audio-track tags (DUAL Audio / DualAudio / MULTi Audio), matched as
     *  plain substrings of the lowercased title. */
    private val audioTrackPhrases: List<String> = listOf(
        "dual audio", "dual.audio", "dual-audio", "dualaudio",
        "multi audio", "multi.audio", "multi-audio", "multiaudio",
    )

    /** [audioTrackTokenPatterns] compiled case-insensitively; patterns that fail to compile are skipped. */
    private val tokenRegexes: List<Regex> = audioTrackTokenPatterns.mapNotNull {
        // A bad pattern is dropped rather than thrown, so a typo silently removes that token from
        // detection instead of failing object initialisation.
        runCatching { Regex(it, RegexOption.IGNORE_CASE) }.getOrNull()
    }

    /** Does this release title name multiple audio tracks (dub / bilingual)? */
    fun hasMultipleAudioTracks(title: String): Boolean {
        // Phrases are stored lowercase, so the plain substring check needs a lowercased title; the
        // token regexes already ignore case.
        val lowered = title.lowercase()
        // Phrases are checked first because "DUAL Audio" also matches the bare DUAL token; either
        // hit is enough.
        if (audioTrackPhrases.any { lowered.contains(it) }) return true
        return tokenRegexes.any { it.containsMatchIn(title) }
    }

    /** Audio-language markers per two-letter code. [dubTokenPatterns] uses them to reject token
     *  dubs that name another language but not the preferred one. */
    val audioLanguageMarkers: Map<String, List<String>> = mapOf(
        "en" to listOf("english", "eng"),
        "fr" to listOf("vff?", "vfq", "vfi", "vf2", "truefrench", "french", "vostfr"),
        "it" to listOf("ita", "italian", "italiano"),
        "de" to listOf("ger", "german", "deutsch"),
        "es" to listOf("spa", "spanish", "castellano", "latino"),
        "pt" to listOf("por", "portuguese", "dublado"),
    )

    /**
     * Word boundaries keep short markers such as "eng" or "ita" from matching inside longer words;
     * entries like "vff?" are regex fragments, not literals.
     */
    private fun markerAlternation(words: List<String>): String =
        "\\b(?:${words.joinToString("|")})\\b"

    /**
     * MULTi / DUAL token patterns scoped to [forLanguage]: a negative LOOKAHEAD
     * rejects any title naming another language when it does NOT also name the preferred one.
     * When the preferred language's own markers are unknown the scoping drops
     * out and titles that name another language are rejected outright instead.
     */
    fun dubTokenPatterns(forLanguage: String): List<String> {
        // Lowercasing lets "EN" and "en" hit the same map key.
        val preferred = forLanguage.lowercase()
        // Sorting the keys fixes the alternation order, so the generated patterns, and the Sonarr
        // terms built from them, stay identical across calls.
        val others: List<String> = audioLanguageMarkers
            .filterKeys { it != preferred }
            .toSortedMap()
            .values
            .flatten()
        // The other-language list is empty only when the map holds no key but the preferred one;
        // the bare tokens are then returned unguarded.
        if (others.isEmpty()) return audioTrackTokenPatterns
        // An empty string here makes the guard reject any title with another language's marker,
        // since the inner lookahead has nothing to satisfy.
        val names = audioLanguageMarkers[preferred]?.let { "(?!.*${markerAlternation(it)})" } ?: ""
        // Example for "en": "Show MULTi FRENCH" fails the guard and is rejected, while "Show MULTi
        // FRENCH ENGLISH" passes because it names "english".
        val guardPrefix = "^(?!(?=.*${markerAlternation(others)})${names}).*"
        return audioTrackTokenPatterns.map { guardPrefix + it }
    }

    /** Two-letter codes → names that precede "dub" in a title naming that language's dub. */
    val dubLanguageNames: Map<String, List<String>> = mapOf(
        "en" to listOf("english", "eng"),
        "ja" to listOf("japanese", "jpn", "jap"),
        "fr" to listOf("french", "vf"),
        "de" to listOf("german", "ger"),
        "es" to listOf("spanish", "spa", "latino", "castellano"),
        "it" to listOf("italian", "ita"),
        "pt" to listOf("portuguese", "por"),
        "ru" to listOf("russian", "rus"),
        "ko" to listOf("korean", "kor"),
        "zh" to listOf("chinese", "chi", "mandarin"),
    )

    /**
     * Matches a title naming a dub language other than [forLanguage]'s UNLESS it also names the
     * preferred one or one of its own audio markers (the negative LOOKAHEAD).
     * Reject-only: [isDubbed] rejects on a match; no-match never accepts.
     */
    fun foreignDubOnlyPattern(forLanguage: String): String {
        // Same normalisation as dubTokenPatterns, so both patterns agree on which language is
        // preferred.
        val preferred = forLanguage.lowercase()
        val others: List<String> = dubLanguageNames
            .filterKeys { it != preferred }
            .toSortedMap()
            .values
            .flatten()
        // Audio markers are added so "VFF" or "TRUEFRENCH" counts as naming French even without
        // "french dub".
        val mine = (dubLanguageNames[preferred] ?: emptyList()) +
            (audioLanguageMarkers[preferred] ?: emptyList())
        // With no names for the preferred language there is no exemption, and any foreign "<name>
        // dub" rejects.
        val notMine = if (mine.isEmpty()) "" else "(?!.*\\b(?:${mine.joinToString("|")})\\b)"
        // The separator is optional, so "JapDub", "jpn-dub" and "Latino Dub" all match; "dub" is
        // left open to allow "dubbed".
        return "^" + notMine + ".*\\b(?:${others.joinToString("|")})[ ._-]?dub"
    }

    /**
     * Is this title a release Orgo reports as "Dubbed"?
     *  - reject titles naming a foreign-language dub without naming the preferred language;
     *  - accept titles carrying a language-named dub keyword (SonarrService.dubIndicators);
     *  - accept plain audio-track tags (DUAL Audio / MULTi Audio / DualAudio);
     *  - accept a MULTi / DUAL token only when the title names no other language, or also
     *    names the preferred one.
     */
    fun isDubbed(title: String, preferredLanguage: String): Boolean {
        val lowered = title.lowercase()
        // A pattern that fails to compile yields null, which skips the rejection step instead of
        // throwing.
        val foreign = runCatching { Regex(foreignDubOnlyPattern(preferredLanguage), RegexOption.IGNORE_CASE) }.getOrNull()
        // Rejection runs before every accept rule, so "Japanese Dub DUAL Audio" is refused despite
        // its audio tag.
        if (foreign?.containsMatchIn(title) == true) return false
        // Keyword matches are substrings of the lowercased title, so the indicators must be
        // lowercase to hit.
        if (SonarrService.dubIndicators(preferredLanguage).any { lowered.contains(it) }) return true
        // These phrases are accepted without a language check, unlike the bare tokens below.
        if (audioTrackPhrases.any { lowered.contains(it) }) return true
        return dubTokenPatterns(preferredLanguage).any { pattern ->
            runCatching { Regex(pattern, RegexOption.IGNORE_CASE) }.getOrNull()?.containsMatchIn(title) == true
        }
    }

    /**
     * The Sonarr `requiredTerms` fragment for dub-only search: plain keywords PLUS the
     * audio-track regexes wrapped in `/…/i` — Sonarr slash-terms are real regexes.
     */
    fun sonarrRequiredTerms(forLanguage: String): List<String> =
        SonarrService.dubIndicators(forLanguage) + dubTokenPatterns(forLanguage).map { "/$it/i" }
}
