package ai.zallavel.core.arr

import ai.zallavel.core.rename.FilenameTemplateRenderer
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.MovieTmdbToken
import ai.zallavel.core.rename.ReleaseNameTags

/**
 * Turns the operator's movie, series and anime templates into the naming fields Sonarr and
 * Radarr apply, and into the list of settings to write.
 *
 * Each template is rendered once with marker values in place of the title, year, season,
 * episode, episode title, TMDB ID and release tags. The markers in the rendered text are then
 * swapped for the matching *arr tokens. Any part of a template that has no *arr token is listed
 * as unexpressible, and the rename toggle for that media type stays off.
 */
object ArrNamingScheme {
    /**
     * Private-use characters stand for the text fields, so rendered output can only contain them
     * where the renderer placed a value. The digit markers cannot be characters, because season,
     * episode and TMDB ID are numbers; their literal digits are checked by collisions instead.
     */
    private const val TITLE_MARK = "\ue000"
    private const val YEAR_MARK = "\ue001"
    private const val EPISODE_TITLE_MARK = "\ue002"
    private const val RELEASE_MARK = "\ue003"
    private const val SEASON_MARK = 97
    private const val EPISODE_MARK = 4321
    private const val TMDB_MARK = 135792468

    const val COMPLETED_HANDLING_KEY = "enableCompletedDownloadHandling"

    /**
     * Translate the operator's templates into the *arr vocabulary. Daily episodes reuse the
     * series template; folders always use fixed formats.
     */
    fun formats(
        movieTemplate: String,
        seriesTemplate: String,
        animeTemplate: String,
        customTokens: List<String>,
    ): Formats {
        val series = episodeFormat(seriesTemplate, MediaType.series, customTokens)
        val anime = episodeFormat(animeTemplate, MediaType.anime, customTokens)
        val movie = movieFormat(movieTemplate, customTokens)
        // Daily episodes share the series result. A series template that cannot be expressed
        // therefore also disables the daily format, and both are covered by the one renameEpisodes
        // toggle.
        return Formats(
            standardEpisode = series.first,
            dailyEpisode = series.first,
            animeEpisode = anime.first,
            seriesFolder = "{Series Title}",
            seasonFolder = "Season {season:00}",
            movie = movie.first,
            movieFolder = "{Movie Title} ({Release Year})",
            unexpressibleEpisodes = (series.second.map { "TV: $it" } + anime.second.map { "Anime: $it" }).distinct(),
            unexpressibleMovies = movie.second,
        )
    }

    data class Formats(
        val standardEpisode: String,
        val dailyEpisode: String,
        val animeEpisode: String,
        val seriesFolder: String,
        val seasonFolder: String,
        val movie: String,
        val movieFolder: String,
        val unexpressibleEpisodes: List<String>,
        val unexpressibleMovies: List<String>,
    )

    private fun sentinelValues(customTokens: List<String>): FilenameTemplateRenderer.Values =
        FilenameTemplateRenderer.Values(
            TITLE_MARK,
            YEAR_MARK,
            SEASON_MARK,
            EPISODE_MARK,
            null,
            null,
            EPISODE_TITLE_MARK,
            TMDB_MARK,
            ReleaseNameTags(RELEASE_MARK, RELEASE_MARK, RELEASE_MARK, RELEASE_MARK),
            customTokens,
        )

    // A template whose literal text already holds a numeric marker would be mistranslated.
    private fun collisions(template: String): List<String> =
        listOf("$SEASON_MARK", "$EPISODE_MARK", "$TMDB_MARK")
            .filter { template.contains(it) }
            .map { "the template's own text contains $it, which the translation uses as a marker" }

    private fun episodeFormat(template: String, type: MediaType, customTokens: List<String>): Pair<String, List<String>> {
        val reasons = collisions(template).toMutableList()
        var out = FilenameTemplateRenderer.render(template, type, sentinelValues(customTokens))
        if (out.contains(RELEASE_MARK)) {
            reasons += "the template names a release tag (resolution, source, quality or codec), which Sonarr writes from its own quality, not the release name"
        }
        // The TMDB ID is detected in its rendered form, so the check depends on
        // MovieTmdbToken.value producing the same text the renderer wrote.
        if (out.contains(MovieTmdbToken.value(TMDB_MARK))) {
            reasons += "the template names the TMDB ID, which Sonarr does not have for every series"
        }
        // Both numbers must survive rendering. A template that drops either would give every
        // episode of a season the same file name.
        if (!out.contains("$SEASON_MARK") || !out.contains("$EPISODE_MARK")) {
            reasons += "the template has no season and episode number"
        }
        // Season and episode markers are swapped as plain digit strings after all checks. The TMDB
        // marker is not swapped here, so an episode template naming the TMDB ID keeps the rendered
        // number in its output, and the toggle stays off through the listed reason.
        out = out
            .replace(TITLE_MARK, "{Series Title}")
            .replace(YEAR_MARK, "{Series Year}")
            .replace(EPISODE_TITLE_MARK, "{Episode Title}")
            .replace("$EPISODE_MARK", "{episode:00}")
            .replace("$SEASON_MARK", "{season:00}")
        return out to reasons
    }

    private fun movieFormat(template: String, customTokens: List<String>): Pair<String, List<String>> {
        val reasons = collisions(template).toMutableList()
        var out = FilenameTemplateRenderer.render(template, MediaType.movie, sentinelValues(customTokens))
        if (out.contains(RELEASE_MARK)) {
            reasons += "the template names a release tag (resolution, source, quality or codec), which Radarr writes from its own quality, not the release name"
        }
        out = out
            .replace(TITLE_MARK, "{Movie Title}")
            .replace(YEAR_MARK, "{Release Year}")
            .replace(MovieTmdbToken.value(TMDB_MARK), "{tmdb-{TmdbId}}")
        return out to reasons
    }

    /** One setting to write. [needsFormatsInPlace] marks the rename toggles, which depend on the
     *  naming formats having been written first. */
    data class Field(
        val section: Section,
        val key: String,
        val wanted: ArrJSONValue,
        val needsFormatsInPlace: Boolean = false,
    ) {
        enum class Section(val path: String) {
            naming("naming"),
            mediaManagement("mediamanagement"),
            downloadClient("downloadclient"),
        }
    }

    // When the watcher owns the files, the *arr's completed download handling is turned off.
    private fun singleImporter(watcherFiles: Boolean): List<Field> =
        if (watcherFiles) {
            // With completed download handling off, the *arr does not import files that the
            // watcher is already moving, so each download has one importer.
            listOf(Field(Field.Section.downloadClient, COMPLETED_HANDLING_KEY, ArrJSONValue.Bool(false)))
        } else {
            emptyList()
        }

    fun sonarrFields(f: Formats, watcherFiles: Boolean): List<Field> = listOf(
        Field(Field.Section.naming, "standardEpisodeFormat", ArrJSONValue.Str(f.standardEpisode)),
        Field(Field.Section.naming, "dailyEpisodeFormat", ArrJSONValue.Str(f.dailyEpisode)),
        Field(Field.Section.naming, "animeEpisodeFormat", ArrJSONValue.Str(f.animeEpisode)),
        Field(Field.Section.naming, "seriesFolderFormat", ArrJSONValue.Str(f.seriesFolder)),
        Field(Field.Section.naming, "seasonFolderFormat", ArrJSONValue.Str(f.seasonFolder)),
        Field(Field.Section.naming, "multiEpisodeStyle", ArrJSONValue.Num(4.0)),
        Field(Field.Section.naming, "colonReplacementFormat", ArrJSONValue.Num(0.0)),
        Field(Field.Section.naming, "replaceIllegalCharacters", ArrJSONValue.Bool(false)),
        // Rename toggles go on only when every template of that media type is expressible.
        Field(Field.Section.naming, "renameEpisodes",
            ArrJSONValue.Bool(f.unexpressibleEpisodes.isEmpty()), needsFormatsInPlace = true),
    ) + singleImporter(watcherFiles)

    fun radarrFields(f: Formats, watcherFiles: Boolean): List<Field> = listOf(
        Field(Field.Section.naming, "standardMovieFormat", ArrJSONValue.Str(f.movie)),
        Field(Field.Section.naming, "movieFolderFormat", ArrJSONValue.Str(f.movieFolder)),
        Field(Field.Section.naming, "colonReplacementFormat", ArrJSONValue.Str("delete")),
        Field(Field.Section.naming, "replaceIllegalCharacters", ArrJSONValue.Bool(false)),
        Field(Field.Section.naming, "renameMovies",
            ArrJSONValue.Bool(f.unexpressibleMovies.isEmpty()), needsFormatsInPlace = true),
        Field(Field.Section.mediaManagement, "autoRenameFolders", ArrJSONValue.Bool(false)),
    ) + singleImporter(watcherFiles)
}
