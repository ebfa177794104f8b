package ai.zallavel.core.pipeline

import ai.zallavel.core.tmdb.TMDBSearchResult

import java.util.Locale

/**
 * (Domestic vs International)
 * toggle.
 *
 * A result is Domestic when its TMDB `originalLanguage` is `"en"`,
 * otherwise International. Results with no `originalLanguage` pass
 * through unfiltered.
 */
enum class DiscoverRegion(val rawValue: String) {
    domestic("Domestic"),
    /**
     * The rawValue is the stored value for fromRaw, so changing "Int'l" would break lookups of
     * saved values.
     */
    international("Int'l");

    /** User-visible pill label. */
    val displayLabel: String
        get() = when (this) {
            domestic -> rawValue
            international -> "International"
        }

    /** True when the given language belongs to this region. */
    fun matches(originalLanguage: String?): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the device locale, so "EN" becomes
        // "en".
        val lang = originalLanguage?.lowercase(Locale.ROOT)
        if (lang.isNullOrEmpty()) {
            // No language on the item — pass through.
            return true
        }
        return when (this) {
            domestic -> lang == "en"
            international -> lang != "en"
        }
    }

    fun matches(result: TMDBSearchResult): Boolean = matches(result.originalLanguage)

    companion object {
        // Matches rawValue exactly, so "domestic" or a null input returns null.
        fun fromRaw(raw: String?): DiscoverRegion? = entries.firstOrNull { it.rawValue == raw }
    }
}
