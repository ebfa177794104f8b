/*
 * Holds the choices made when adding a TV series (target folder and profile ids, series type,
 * anime audio preference, season folder, search and monitoring options, quality tier, sync mode)
 * and converts them to and from a JSONObject. Each nested enum pairs a raw string, which is what
 * gets stored, with display text. fromJson reads the raw strings back through each enum's of
 * lookup and falls back to the constructor's defaults, so a partial or unrecognised object still
 * yields a usable configuration.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

data class SonarrTrashConfiguration(
    val selectedRootFolderId: Int? = null,
    val selectedQualityProfileId: Int? = null,
    val selectedLanguageProfileId: Int? = null,
    val seriesType: SeriesType = SeriesType.STANDARD,
    val animePreference: AnimePreference = AnimePreference.SUBBED,
    val seasonFolder: Boolean = true,
    val searchOnAdd: Boolean = true,
    val monitorType: MonitorType = MonitorType.ALL,
    val qualityTier: String? = null,
    val syncMode: SyncMode? = null,
) {
    enum class SeriesType(val raw: String) {
        STANDARD("standard"), DAILY("daily"), ANIME("anime");
        companion object {
            /**
             * Matching is exact and case-sensitive on raw, and returns null for a null or unknown
             * string, so "Anime" gives null while "anime" gives ANIME; callers choose the
             * fallback.
             */
            fun of(raw: String?): SeriesType? = entries.firstOrNull { it.raw == raw }
        }
        val displayName get() = when (this) { STANDARD -> "Standard"; DAILY -> "Daily"; ANIME -> "Anime" }
        val description get() = when (this) {
            STANDARD -> "Regular TV shows with seasons and episodes"
            DAILY -> "Talk shows, news programs (organized by air date)"
            ANIME -> "Japanese animation with TMDB season-based episode organization"
        }
    }

    enum class AnimePreference(val raw: String) {
        SUBBED("subbed"), DUBBED("dubbed");
        companion object {
            fun of(raw: String?): AnimePreference? = entries.firstOrNull { it.raw == raw }
        }
        val displayName get() = when (this) { SUBBED -> "Subbed (Original Audio)"; DUBBED -> "Dubbed (Dual Audio + Dubs Only)" }
        val description get() = when (this) { SUBBED -> "Original Japanese audio with subtitles"; DUBBED -> "Prefers Dual Audio releases, also accepts Dubs Only" }
        val icon get() = when (this) { SUBBED -> "captions.bubble"; DUBBED -> "speaker.wave.3" }
        val tags get() = when (this) { SUBBED -> listOf("subbed"); DUBBED -> listOf("dubbed") }
    }

    enum class MonitorType(val raw: String) {
        /**
         * The camelCase raw value "currentAndFuture" is the stored form, so changing any raw
         * string stops previously saved JSON from matching that entry.
         */
        ALL("all"), CURRENT_AND_FUTURE("currentAndFuture"), FUTURE("future");
        companion object {
            fun of(raw: String?): MonitorType? = entries.firstOrNull { it.raw == raw }
        }
        val displayName get() = when (this) { ALL -> "All Episodes"; CURRENT_AND_FUTURE -> "Current Season & Beyond"; FUTURE -> "Future Seasons Only" }
        val description get() = when (this) {
            ALL -> "Monitor all episodes across all seasons and pick up their releases"
            CURRENT_AND_FUTURE -> "Monitor current airing season and any future seasons"
            FUTURE -> "Only monitor seasons that haven't aired yet"
        }
    }

    val isAnimeConfiguration: Boolean get() = seriesType == SeriesType.ANIME

    /**
     * The three enum fields are written by raw value rather than by constant name, which is the
     * form fromJson expects.
     */
    fun toJson(): JSONObject = JSONObject()
        .putIfNotNull("selectedRootFolderId", selectedRootFolderId)
        .putIfNotNull("selectedQualityProfileId", selectedQualityProfileId)
        .putIfNotNull("selectedLanguageProfileId", selectedLanguageProfileId)
        .put("seriesType", seriesType.raw)
        .put("animePreference", animePreference.raw)
        .put("seasonFolder", seasonFolder)
        .put("searchOnAdd", searchOnAdd)
        .put("monitorType", monitorType.raw)
        .putIfNotNull("qualityTier", qualityTier)
        .putIfNotNull("syncMode", syncMode?.raw)

    companion object {
        // Every non-null default here matches the constructor default, so a JSONObject holding
        // none of these keys decodes to the same values as SonarrTrashConfiguration(). For
        // example, a seriesType of "DAILY" matches no raw value and becomes STANDARD. syncMode has
        // no fallback and stays null when its string is absent or not recognised.
        fun fromJson(o: JSONObject): SonarrTrashConfiguration = SonarrTrashConfiguration(
            selectedRootFolderId = o.optIntOrNull("selectedRootFolderId"),
            selectedQualityProfileId = o.optIntOrNull("selectedQualityProfileId"),
            selectedLanguageProfileId = o.optIntOrNull("selectedLanguageProfileId"),
            seriesType = SeriesType.of(o.optStringOrNull("seriesType")) ?: SeriesType.STANDARD,
            animePreference = AnimePreference.of(o.optStringOrNull("animePreference")) ?: AnimePreference.SUBBED,
            seasonFolder = o.optBoolOrNull("seasonFolder") ?: true,
            searchOnAdd = o.optBoolOrNull("searchOnAdd") ?: true,
            monitorType = MonitorType.of(o.optStringOrNull("monitorType")) ?: MonitorType.ALL,
            qualityTier = o.optStringOrNull("qualityTier"),
            syncMode = SyncMode.of(o.optStringOrNull("syncMode")),
        )
    }
}
