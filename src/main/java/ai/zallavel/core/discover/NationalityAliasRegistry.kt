/*
 * Resolves a free-text search query to a language by comparing it with a fixed, ordered table of
 * keyword lists. match lowercases the query and strips spaces from its ends, then scans the table
 * for the first entry whose keyword list contains the whole query. It copies that entry's display
 * name, language code and icon into a NationalitySearchMatch. It returns null for blank or
 * unmatched input. The table is built once when the object is first used and is never changed, so
 * getEntries and match always see the same data.
 */
package ai.zallavel.core.discover

/**
 * A registry mapping common nationality, language, and cinema-related keywords
 * to their corresponding language codes.
 */
object NationalityAliasRegistry {

    /**
     * A plain class rather than a data class, so two Entry objects are equal only if they are the
     * same instance. The query is lowercased before the case-sensitive contains check, so a
     * keyword containing an uppercase letter could never be matched.
     */
    class Entry(
        val keywords: List<String>,
        val displayName: String,
        val languageCode: String,
        val icon: String
    )

    /**
     * Order matters: match takes the first entry that contains the query, so if a keyword were
     * listed under two entries, the earlier one would always win. Each lookup scans every entry's
     * keyword list in turn. Multi-word keywords such as "hong kong" match only when the whole
     * query is exactly that phrase, with a single inner space.
     */
    private val entries = listOf(
        Entry(listOf("korean", "k-drama", "kdrama", "korea"), "Korean", "ko", "flag.fill"),
        Entry(listOf("japanese", "j-drama", "jdrama", "japan"), "Japanese", "ja", "flag.fill"),
        Entry(listOf("chinese", "mandarin", "china", "c-drama", "cdrama"), "Chinese", "zh", "flag.fill"),
        Entry(listOf("hindi", "bollywood", "indian", "india"), "Hindi", "hi", "flag.fill"),
        Entry(listOf("tamil"), "Tamil", "ta", "flag.fill"),
        Entry(listOf("telugu", "tollywood"), "Telugu", "te", "flag.fill"),
        Entry(listOf("thai", "thailand"), "Thai", "th", "flag.fill"),
        Entry(listOf("french", "france"), "French", "fr", "flag.fill"),
        Entry(listOf("spanish", "spain"), "Spanish", "es", "flag.fill"),
        Entry(listOf("german", "germany"), "German", "de", "flag.fill"),
        Entry(listOf("italian", "italy"), "Italian", "it", "flag.fill"),
        Entry(listOf("portuguese", "brazilian", "brazil", "portugal"), "Portuguese", "pt", "flag.fill"),
        Entry(listOf("russian", "russia"), "Russian", "ru", "flag.fill"),
        Entry(listOf("turkish", "turkey", "turkiye"), "Turkish", "tr", "flag.fill"),
        Entry(listOf("arabic", "arab"), "Arabic", "ar", "flag.fill"),
        Entry(listOf("persian", "iranian", "farsi", "iran"), "Persian", "fa", "flag.fill"),
        Entry(listOf("polish", "poland"), "Polish", "pl", "flag.fill"),
        Entry(listOf("dutch", "netherlands", "holland"), "Dutch", "nl", "flag.fill"),
        Entry(listOf("swedish", "sweden"), "Swedish", "sv", "flag.fill"),
        Entry(listOf("danish", "denmark"), "Danish", "da", "flag.fill"),
        Entry(listOf("norwegian", "norway"), "Norwegian", "no", "flag.fill"),
        Entry(listOf("finnish", "finland"), "Finnish", "fi", "flag.fill"),
        Entry(listOf("romanian", "romania"), "Romanian", "ro", "flag.fill"),
        Entry(listOf("greek", "greece"), "Greek", "el", "flag.fill"),
        Entry(listOf("czech", "czech republic", "czechia"), "Czech", "cs", "flag.fill"),
        Entry(listOf("hungarian", "hungary"), "Hungarian", "hu", "flag.fill"),
        Entry(listOf("ukrainian", "ukraine"), "Ukrainian", "uk", "flag.fill"),
        Entry(listOf("filipino", "tagalog", "philippines", "pinoy"), "Filipino", "tl", "flag.fill"),
        Entry(listOf("indonesian", "indonesia"), "Indonesian", "id", "flag.fill"),
        Entry(listOf("malay", "malaysian", "malaysia"), "Malay", "ms", "flag.fill"),
        Entry(listOf("vietnamese", "vietnam"), "Vietnamese", "vi", "flag.fill"),
        Entry(listOf("hebrew", "israeli", "israel"), "Hebrew", "he", "flag.fill"),
        Entry(listOf("bengali", "bangladeshi", "bangladesh"), "Bengali", "bn", "flag.fill"),
        Entry(listOf("cantonese", "hong kong", "hongkong"), "Cantonese", "cn", "flag.fill"),
        Entry(listOf("icelandic", "iceland"), "Icelandic", "is", "flag.fill"),
        Entry(listOf("serbian", "serbia"), "Serbian", "sr", "flag.fill"),
        Entry(listOf("croatian", "croatia"), "Croatian", "hr", "flag.fill"),
        Entry(listOf("bulgarian", "bulgaria"), "Bulgarian", "bg", "flag.fill"),
        Entry(listOf("estonian", "estonia"), "Estonian", "et", "flag.fill"),
        Entry(listOf("latvian", "latvia"), "Latvian", "lv", "flag.fill"),
        Entry(listOf("lithuanian", "lithuania"), "Lithuanian", "lt", "flag.fill"),
        Entry(listOf("slovenian", "slovenia"), "Slovenian", "sl", "flag.fill"),
        Entry(listOf("slovak", "slovakia"), "Slovak", "sk", "flag.fill"),
        Entry(listOf("georgian", "georgia"), "Georgian", "ka", "flag.fill"),
        Entry(listOf("nigerian", "nollywood", "nigeria"), "Nigerian", "en", "flag.fill"),
        Entry(listOf("afrikaans", "south african", "south africa"), "Afrikaans", "af", "flag.fill"),
        Entry(listOf("swahili", "kenyan", "kenya"), "Swahili", "sw", "flag.fill"),
        Entry(listOf("catalan", "catalonia"), "Catalan", "ca", "flag.fill"),
        Entry(listOf("galician", "galicia"), "Galician", "gl", "flag.fill"),
        Entry(listOf("basque"), "Basque", "eu", "flag.fill"),
        Entry(listOf("welsh", "wales"), "Welsh", "cy", "flag.fill"),
        Entry(listOf("punjabi", "punjab"), "Punjabi", "pa", "flag.fill"),
        Entry(listOf("marathi", "maharashtra"), "Marathi", "mr", "flag.fill"),
        Entry(listOf("kannada", "karnataka"), "Kannada", "kn", "flag.fill"),
        Entry(listOf("malayalam", "kerala", "mollywood"), "Malayalam", "ml", "flag.fill"),
        Entry(listOf("burmese", "myanmar", "burma"), "Burmese", "my", "flag.fill"),
        Entry(listOf("khmer", "cambodian", "cambodia"), "Khmer", "km", "flag.fill"),
        Entry(listOf("mongolian", "mongolia"), "Mongolian", "mn", "flag.fill"),
        Entry(listOf("nepali", "nepal"), "Nepali", "ne", "flag.fill"),
        Entry(listOf("sinhala", "sinhalese", "sri lankan", "sri lanka"), "Sinhala", "si", "flag.fill"),
        Entry(listOf("urdu", "pakistan", "pakistani", "lollywood"), "Urdu", "ur", "flag.fill"),
        Entry(listOf("albanian", "albania"), "Albanian", "sq", "flag.fill"),
        Entry(listOf("armenian", "armenia"), "Armenian", "hy", "flag.fill"),
        Entry(listOf("azerbaijani", "azerbaijan"), "Azerbaijani", "az", "flag.fill"),
        Entry(listOf("kazakh", "kazakhstan"), "Kazakh", "kk", "flag.fill"),
        Entry(listOf("uzbek", "uzbekistan"), "Uzbek", "uz", "flag.fill")
    )

    /**
     * Returns the same list that match scans, in table order and typed as read-only, so callers
     * see exactly the entries and precedence that searches use.
     */
    fun getEntries(): List<Entry> = entries

    /**
     * Only exact whole-keyword matches count; there is no prefix or substring matching. For
     * example, "  K-Drama " becomes "k-drama" and matches the Korean entry, giving ("Korean",
     * "ko", "flag.fill"). "korean drama" and "kor" both return null.
     */
    fun match(query: String): NationalitySearchMatch? {
        // lowercase() uses the invariant locale, so results do not depend on the device language.
        // trim(' ') removes only space characters from the ends, so a query such as "\tkorean"
        // keeps its tab and finds no keyword.
        val normalized = query.lowercase().trim(' ')
        // A query that is empty or made only of spaces returns null here, before any entries are
        // scanned.
        if (normalized.isEmpty()) return null

        // Find match if keywords list contains the query
        val entry = entries.firstOrNull { it.keywords.contains(normalized) } ?: return null
        // Copies only the three display fields and leaves out the keyword list, so the result
        // compares by value as a data class.
        return NationalitySearchMatch(
            displayName = entry.displayName,
            languageCode = entry.languageCode,
            icon = entry.icon
        )
    }
}
