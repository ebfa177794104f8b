package ai.zallavel.core.rename

import java.util.Locale

/**
 * Pure template → filename renderer (no file I/O). The single required token is enforced here:
 * [FilenameTemplateRule.effective] injects it when a template lacks it. The {TMDB ID} /
 * {Resolution} / {Source} / {Quality} / {Video Codec} / {Audio Codec} tokens expand when
 * populated and are stripped together with their leading separator when empty. The retired
 * {HDR} / {Edition} / {Release Group} tokens always expand to nothing.
 */
object FilenameTemplateRenderer {

    /** Inputs for one render. */
    data class Values(
        var title: String,
        var year: String? = null,
        var season: Int? = null,
        var episode: Int? = null,
        var endEpisode: Int? = null,
        var airDate: String? = null,
        var episodeTitle: String? = null,
        var tmdbId: Int? = null,
        var tags: ReleaseNameTags = ReleaseNameTags(),
        var customTokens: List<String> = emptyList(),
    )

    /** Retired tokens that simply expand to nothing (templates may still feature them). */
    val retiredTokens: List<String> = listOf("{HDR}", "{Edition}", "{Release Group}")

    /** Render [template] for media of type [for] with [v], returning a path-safe file stem. */
    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    fun render(template: String, `for`: MediaType, v: Values): String {
        /**
         * Runs first so the required title token is always in the template before any replacement;
         * templates already carrying it pass through unchanged.
         */
        var result = FilenameTemplateRule.effective(template, `for`)
        result = result.replace("{Title}", v.title)
        result = result.replace("{Series Title}", v.title)
        v.year?.let { result = result.replace("{Year}", it) }
            ?: run { result = result.replace(" ({Year})", "").replace("{Year}", "") }

        /**
         * Copied into locals so the when branches can smart-cast these mutable properties.
         */
        val s = v.season
        val e = v.episode
        val d = v.airDate
        when {
            s != null -> {
                result = result.replace("{s}", "%02d".format(Locale.ROOT, s))
                if (e != null) {
                    val end = v.endEpisode
                    // A range only when the end differs, e.g. e=3, end=4 gives "03-04"; end equal
                    // to e gives just "03".
                    val epStr = if (end != null && end != e) episodeFormat(e) + "-" + episodeFormat(end)
                    else episodeFormat(e)
                    result = result.replace("{e}", epStr)
                } else {
                    // No episode: drop the "E{e}" part and keep the season.
                    result = result.replace("E{e}", "")
                }
            }
            // Only reached without a season; the date replaces the literal "S{s}E{e}" or "S{s}
            // E{e}" pattern, so other layouts keep their placeholders.
            d != null -> {
                // Without a season, the air date replaces the whole S/E block (date-based naming).
                result = result.replace("S{s}E{e}", d).replace("S{s} E{e}", d)
            }
            // An episode with no season is treated as season 1, e.g. e=7 renders S01E07.
            e != null -> {
                result = result.replace("{s}", "01")
                result = result.replace("{e}", episodeFormat(e))
            }
            else -> {
                result = result.replace("S{s}E{e}", "").replace("S{s} E{e}", "")
            }
        }

        val et = v.episodeTitle
        if (!et.isNullOrEmpty()) {
            result = result.replace("{Episode Title}", et)
        } else {
            // Longest pattern first, so the separator before the token goes with it and no stray "
            // - " is left.
            result = result.replace(" - {Episode Title}", "")
                .replace(" {Episode Title}", "")
                .replace("{Episode Title}", "")
        }

        /**
         * Each custom token is replaced by its own name, e.g. "{Extended}" becomes "Extended";
         * empty names are skipped so "{}" is never touched.
         */
        for (custom in v.customTokens) {
            if (custom.isNotEmpty()) {
                result = result.replace("{$custom}", custom)
            }
        }

        /**
         * Runs after the title and episode title are substituted, so colons in those values are
         * removed too.
         */
        result = result.replace(":", "") // Windows/macOS-reserved
        result = result.replace(Regex("/+"), "-") // Unix path separator (cross-platform)

        // Canonical tag → value mapping; retired tokens map to null (always stripped). Empty
        // values are stripped together with their leading separator.
        val tagValues: List<Pair<String, String?>> = listOf(
            "{TMDB ID}" to v.tmdbId?.let { MovieTmdbToken.value(it) },
            "{Resolution}" to v.tags.resolution,
            "{Source}" to v.tags.source,
            "{Quality}" to v.tags.quality,
            "{Video Codec}" to v.tags.videoCodec,
            "{Audio Codec}" to v.tags.audioCodec,
        ) + retiredTokens.map { it to null }
        /**
         * Runs after path cleanup, so tag values are not passed through the colon and slash rules.
         */
        for ((token, value) in tagValues) {
            if (!value.isNullOrEmpty()) {
                result = result.replace(token, value)
            } else {
                // Ordered longest to shortest so a separator is consumed with the token, e.g.
                // "Movie - {Source}" becomes "Movie".
                for (needle in listOf(" - $token", "-$token", " $token", token)) {
                    result = result.replace(needle, "")
                }
            }
        }

        // Bracket/whitespace tidy — collapse empty brackets left by stripped tokens + brackets
        // that kept only whitespace inside. Whitespace classes are Unicode-aware.
        result = result.replace(
            java.util.regex.Pattern.compile("\\[\\s*\\]|\\(\\s*\\)", java.util.regex.Pattern.UNICODE_CHARACTER_CLASS).toRegex(),
            "",
        )
        /**
         * Strip padding just inside brackets that kept content, e.g. "[ 1080p ]" becomes
         * "[1080p]".
         */
        result = result.replace(
            java.util.regex.Pattern.compile("\\[\\s+", java.util.regex.Pattern.UNICODE_CHARACTER_CLASS).toRegex(),
            "[",
        )
        result = result.replace(
            java.util.regex.Pattern.compile("\\s+\\]", java.util.regex.Pattern.UNICODE_CHARACTER_CLASS).toRegex(),
            "]",
        )
        result = result.swiftTrimmingWhitespaces()
        /**
         * Repeats until no double spaces remain, since stripped tokens can leave runs of several
         * spaces.
         */
        while ("  " in result) result = result.replace("  ", " ")

        return PathRules.windowsSafeStem(result)
    }

    /** Zero-pads the episode number to at least two digits. */
    fun episodeFormat(ep: Int): String = when {
        // Width grows with the number, e.g. 7 gives "07", 123 gives "123", 1234 gives "1234".
        ep >= 1000 -> "%04d".format(Locale.ROOT, ep)
        ep >= 100 -> "%03d".format(Locale.ROOT, ep)
        else -> "%02d".format(Locale.ROOT, ep)
    }
}
