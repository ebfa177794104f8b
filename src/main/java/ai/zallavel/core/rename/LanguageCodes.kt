package ai.zallavel.core.rename

/**
 * Maps three-letter codes, both bibliographic and terminologic forms, plus the Norwegian variants,
 * to two-letter codes; for example "ger", "deu" and "nb" become "de", "de" and "no".
 */
private val iso639Map: Map<String, String> = mapOf(
    "jpn" to "ja", "eng" to "en", "fre" to "fr", "fra" to "fr", "ger" to "de", "deu" to "de",
    "spa" to "es", "ita" to "it", "por" to "pt", "rus" to "ru", "zho" to "zh", "chi" to "zh",
    "kor" to "ko", "ara" to "ar", "hin" to "hi", "tha" to "th", "vie" to "vi", "pol" to "pl",
    "nld" to "nl", "dut" to "nl", "swe" to "sv", "nor" to "no", "nob" to "no", "nno" to "no",
    "nb" to "no", "nn" to "no", "dan" to "da", "fin" to "fi", "ces" to "cs", "cze" to "cs",
    "hun" to "hu", "tur" to "tr", "ron" to "ro", "rum" to "ro", "ind" to "id", "msa" to "ms",
    "may" to "ms", "heb" to "he", "ell" to "el", "gre" to "el", "ukr" to "uk", "cat" to "ca",
    "hrv" to "hr", "srp" to "sr", "bul" to "bg", "slk" to "sk", "slo" to "sk", "lit" to "lt",
    "lav" to "lv", "est" to "et", "fil" to "tl", "tam" to "ta", "tel" to "te", "ben" to "bn",
    "urd" to "ur", "fas" to "fa", "per" to "fa", "und" to "und"
)

/** Trimmed, lowercased language code mapped to its two-letter form; "und" when empty. */
internal val String.normalizedLanguageCode: String
    get() {
        // Kotlin's lowercase() ignores the locale, so the map's lowercase keys match under any
        // system language.
        val cleaned = this.swiftTrimmingWhitespacesAndNewlines().lowercase()
        // Blank input becomes "und", the same code the map keeps for "und" itself.
        if (cleaned.isEmpty()) return "und"
        // Codes not in the map pass through in their cleaned form, so "EN " becomes "en" and "xyz"
        // stays "xyz".
        return iso639Map[cleaned] ?: cleaned
    }

/**
 * The same normalization under the name the probes, the Arr sync and the TMDB language cache call,
 * so every part compares audio languages in one form.
 */
@JvmName("normalizedLanguageCodeFor")
fun getNormalizedLanguageCode(code: String): String = code.normalizedLanguageCode

/** Receiver form of [getNormalizedLanguageCode]. */
@JvmName("getNormalizedLanguageCodeOf")
fun String.getNormalizedLanguageCode(): String = normalizedLanguageCode
