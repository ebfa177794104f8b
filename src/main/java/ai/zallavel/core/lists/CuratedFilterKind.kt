/*
 * Maps each field of a CuratedListFilter to its heading group, label, media pools and display
 * text. isActive decides whether a kind carries an effective value. chips and valueText call it
 * first, so an untouched kind yields no chips and null text, and summary, which builds on chips,
 * then yields null. clear returns a copy with only that kind's fields reset. Kinds without
 * per-value chips fall back to a single chip built from valueText, and the companion helpers
 * format dates, years, counts and ranges in the default locale at call time.
 */
package ai.zallavel.core.lists

/**
 * Every filter a curated list can set, with its group, label and the text
 * shown for it.
 *
 * A filter is active when it carries an effective value. Presence of the key
 * is not activity: a votes floor of 50 or less does not count as set.
 */
enum class CuratedFilterKind(val rawValue: String) {
    RELEASED("released"),
    RELEASE_TYPES("releaseTypes"),
    GENRES("genres"),
    KEYWORDS("keywords"),
    LANGUAGE("language"),
    ORIGIN_COUNTRY("originCountry"),
    RUNTIME("runtime"),
    CERTIFICATION("certification"),
    RATING("rating"),
    VOTES("votes"),
    IMDB("imdb"),
    ROTTEN_TOMATOES("rottenTomatoes"),
    METACRITIC("metacritic"),
    ROGER_EBERT("rogerEbert"),
    PROVIDERS("providers"),
    NETWORKS("networks"),
    CAST("cast"),
    CREW("crew"),
    COMPANIES("companies"),
    HIDE_WATCHED("hideWatched");

    /**
     * The order of these constants fixes the order of the headings, and each heading's kinds keep
     * the declaration order of CuratedFilterKind.
     */
    enum class Group(val label: String) {
        RELEASE("Release"),
        CONTENT("Content"),
        RATINGS("Ratings"),
        WHERE_TO_WATCH("Where to watch"),
        PEOPLE_AND_COMPANIES("People & companies"),
        MY_LIBRARY("My library"),
        ;

        /** The filters that belong under this heading, in the order they appear. */
        val kinds: List<CuratedFilterKind>
            get() = CuratedFilterKind.entries.filter { it.group == this }
    }

    /**
     * Every constant is listed and there is no else branch, so a new kind will not compile until
     * it is given a group here; label, isActive and clear work the same way.
     */
    val group: Group
        get() = when (this) {
            RELEASED, RELEASE_TYPES -> Group.RELEASE
            GENRES, KEYWORDS, LANGUAGE, ORIGIN_COUNTRY, RUNTIME -> Group.CONTENT
            CERTIFICATION, RATING, VOTES, IMDB, ROTTEN_TOMATOES, METACRITIC, ROGER_EBERT ->
                Group.RATINGS
            PROVIDERS, NETWORKS -> Group.WHERE_TO_WATCH
            CAST, CREW, COMPANIES -> Group.PEOPLE_AND_COMPANIES
            HIDE_WATCHED -> Group.MY_LIBRARY
        }

    val label: String
        get() = when (this) {
            RELEASED -> "Release date"
            RELEASE_TYPES -> "Release type"
            GENRES -> "Genre"
            KEYWORDS -> "Keyword"
            LANGUAGE -> "Original language"
            ORIGIN_COUNTRY -> "Country of origin"
            RUNTIME -> "Runtime"
            CERTIFICATION -> "Age rating"
            RATING -> "Average rating"
            VOTES -> "Votes"
            IMDB -> "IMDb"
            ROTTEN_TOMATOES -> "Rotten Tomatoes"
            METACRITIC -> "Metacritic"
            ROGER_EBERT -> "Roger Ebert"
            PROVIDERS -> "Streaming service"
            NETWORKS -> "Network"
            CAST -> "Cast"
            CREW -> "Crew"
            COMPANIES -> "Studio"
            HIDE_WATCHED -> "Hide watched"
        }

    /** The filters on ratings that come from OMDb. */
    val needsOMDb: Boolean
        get() = when (this) {
            // These four kinds read from externalRatings, unlike the other rating kinds.
            IMDB, ROTTEN_TOMATOES, METACRITIC, ROGER_EBERT -> true
            else -> false
        }

    /** Which pools a filter applies to. */
    val mediaTypes: Set<CuratedMediaType>
        get() = when (this) {
            // The else branch returns every CuratedMediaType, including ALL, so only the five
            // kinds named here drop out of the ALL pool: RELEASE_TYPES, CAST, CREW, CERTIFICATION
            // and NETWORKS.
            RELEASE_TYPES, CAST, CREW -> setOf(CuratedMediaType.MOVIE)
            CERTIFICATION -> setOf(CuratedMediaType.MOVIE, CuratedMediaType.TV)
            NETWORKS -> setOf(CuratedMediaType.TV)
            else -> CuratedMediaType.entries.toSet()
        }

    /**
     * Used by available to list the kinds offered for a pool.
     */
    fun allows(media: CuratedMediaType): Boolean = mediaTypes.contains(media)

    /**
     * Each branch reads exactly the fields that clear resets for the same kind, and a null
     * container always counts as inactive.
     */
    fun isActive(f: CuratedListFilter): Boolean = when (this) {
        // A released value whose three fields are all null counts as untouched.
        RELEASED -> f.released?.let { it.from != null || it.to != null || it.withinDays != null }
            ?: false
        RELEASE_TYPES -> !f.releaseTypes.isNullOrEmpty()
        // Either the id genres or the tag genres activate GENRES; `?.isEmpty == false` is false
        // both for null and for an empty set.
        GENRES -> f.genres?.isEmpty == false || f.tagGenres?.isEmpty == false
        KEYWORDS -> f.keywords?.isEmpty == false
        LANGUAGE -> f.language != null
        ORIGIN_COUNTRY -> f.originCountry != null
        RUNTIME -> f.runtime?.let { it.min != null || it.max != null } ?: false
        CERTIFICATION -> !f.certification?.values.isNullOrEmpty()
        RATING -> f.rating?.let { it.min != null || it.max != null } ?: false
        // Only a floor above 50 counts as set.
        VOTES -> (f.votesMin ?: 0) > 50
        // IMDb is active with a score floor, a votes floor or both, and clear resets both of them
        // together.
        IMDB -> f.externalRatings?.imdbMin != null || f.externalRatings?.imdbVotesMin != null
        ROTTEN_TOMATOES -> f.externalRatings?.rtMin != null
        METACRITIC -> f.externalRatings?.metacriticMin != null
        ROGER_EBERT -> f.externalRatings?.rogerEbertMax != null
        PROVIDERS -> f.providers?.isEmpty == false
        NETWORKS -> f.networks?.isEmpty == false
        CAST -> f.cast?.isEmpty == false
        CREW -> f.crew?.isEmpty == false
        COMPANIES -> f.companies?.isEmpty == false
        HIDE_WATCHED -> f.hideWatched
    }

    /** Remove this filter, leaving every other one alone. */
    fun clear(f: CuratedListFilter): CuratedListFilter = when (this) {
        // For the kinds reset through copy, isActive reports false after clear, because each one
        // nulls the fields isActive checks.
        RELEASED -> f.copy(released = null)
        RELEASE_TYPES -> f.copy(releaseTypes = null)
        // A list has one genre filter, however it was picked.
        GENRES -> f.copy(genres = null, tagGenres = null)
        KEYWORDS -> f.copy(keywords = null)
        LANGUAGE -> f.copy(language = null)
        ORIGIN_COUNTRY -> f.copy(originCountry = null)
        RUNTIME -> f.copy(runtime = null)
        CERTIFICATION -> f.copy(certification = null)
        RATING -> f.copy(rating = null)
        VOTES -> f.copy(votesMin = null)
        // Each external-rating kind passes settingExternal a copy that nulls only its own fields,
        // so the other external floors are kept.
        IMDB -> f.settingExternal { it.copy(imdbMin = null, imdbVotesMin = null) }
        ROTTEN_TOMATOES -> f.settingExternal { it.copy(rtMin = null) }
        METACRITIC -> f.settingExternal { it.copy(metacriticMin = null) }
        ROGER_EBERT -> f.settingExternal { it.copy(rogerEbertMax = null) }
        PROVIDERS -> f.copy(providers = null)
        NETWORKS -> f.copy(networks = null)
        CAST -> f.copy(cast = null)
        CREW -> f.copy(crew = null)
        COMPANIES -> f.copy(companies = null)
        // hideWatched is a plain Boolean, so clearing sets it to false rather than null.
        HIDE_WATCHED -> f.copy(hideWatched = false)
    }

    /**
     * The filter as chips, one per chosen value.
     *
     * [name] names an id; without a name a chip falls back to the kind's label
     * and the id.
     */
    fun chips(
        f: CuratedListFilter,
        name: (CuratedFilterKind, Int) -> String? = { _, _ -> null },
    ): List<CuratedFilterChip> {
        // This gate keeps untouched kinds chipless. Kinds not matched below get one Whole chip
        // from valueText: with a votes floor of 1000 in an English locale, that chip reads "1,000
        // or more".
        if (!isActive(f)) return emptyList()

        // Included ids come before excluded ones. Without a name, a chip is labelled with the
        // kind's label and the id, so provider 8 becomes "Streaming service 8".
        fun ids(include: List<Int>, exclude: List<Int>): List<CuratedFilterChip> =
            include.map {
                CuratedFilterChip(this, CuratedFilterChip.Value.Id(it), name(this, it) ?: "$label $it", false)
            } + exclude.map {
                CuratedFilterChip(this, CuratedFilterChip.Value.Id(it), name(this, it) ?: "$label $it", true)
            }

        // Tag genres are keyed by slug and labelled by CuratedTagGenre; the name callback is never
        // asked about them.
        fun tags(slugs: List<String>, excluded: Boolean) = slugs.map {
            CuratedFilterChip(this, CuratedFilterChip.Value.Slug(it), CuratedTagGenre.label(it), excluded)
        }

        // Gives one chip when the text is non-null, otherwise an empty list.
        fun whole(text: String?) =
            text?.let {
                listOf(CuratedFilterChip(this, CuratedFilterChip.Value.Whole, it, false))
            }.orEmpty()

        return when (this) {
            // An id that CuratedReleaseType does not recognise shows as "Type" and the id, for
            // example "Type 3".
            RELEASE_TYPES -> f.releaseTypes.orEmpty().map {
                CuratedFilterChip(this, CuratedFilterChip.Value.Id(it), CuratedReleaseType.of(it)?.label ?: "Type $it", false)
            }
            // The chips run in this order: included id genres, included tag genres, excluded id
            // genres, excluded tag genres.
            GENRES -> ids(f.genres?.include.orEmpty(), emptyList()) + tags(f.tagGenres?.include.orEmpty(), false) +
                ids(emptyList(), f.genres?.exclude.orEmpty()) + tags(f.tagGenres?.exclude.orEmpty(), true)
            // Keywords are shown title-cased.
            KEYWORDS -> ids(f.keywords?.include.orEmpty(), f.keywords?.exclude.orEmpty())
                .map { it.copy(label = keywordTitle(it.label)) }
            // Certification codes are their own labels and are never marked excluded.
            CERTIFICATION -> f.certification?.values.orEmpty().map {
                CuratedFilterChip(this, CuratedFilterChip.Value.Code(it), it, false)
            }
            PROVIDERS -> ids(f.providers?.include.orEmpty(), f.providers?.exclude.orEmpty())
            // For networks, cast and crew only the include lists are turned into chips.
            NETWORKS -> ids(f.networks?.include.orEmpty(), emptyList())
            CAST -> ids(f.cast?.include.orEmpty(), emptyList())
            CREW -> ids(f.crew?.include.orEmpty(), emptyList())
            COMPANIES -> ids(f.companies?.include.orEmpty(), f.companies?.exclude.orEmpty())
            else -> whole(valueText(f))
        }
    }

    /**
     * The heading for this filter, with the certification country or provider
     * region in brackets, and ", all of" when every included value must match.
     */
    fun groupLabel(f: CuratedListFilter): String {
        // Adds the country or region when one is set, so a certification country of "US" gives
        // "Age rating (US)".
        val number = when (this) {
            CERTIFICATION -> f.certification?.country?.let { "$label ($it)" } ?: label
            PROVIDERS -> f.providers?.region?.let { "$label ($it)" } ?: label
            else -> label
        }
        // "all of" is only worth saying when more than one value is included.
        val setMatches = when (this) {
            // The match comes from genres and falls back to tagGenres, and the include counts are
            // summed across both. One id genre plus one tag genre under ALL therefore gives
            // "Genre, all of".
            GENRES ->
                (f.genres?.match ?: f.tagGenres?.match) == CuratedMatch.ALL &&
                    ((f.genres?.include?.size ?: 0) + (f.tagGenres?.include?.size ?: 0)) > 1
            KEYWORDS ->
                f.keywords?.match == CuratedMatch.ALL && (f.keywords?.include?.size ?: 0) > 1
            NETWORKS ->
                f.networks?.match == CuratedMatch.ALL && (f.networks?.include?.size ?: 0) > 1
            CAST -> f.cast?.match == CuratedMatch.ALL && (f.cast?.include?.size ?: 0) > 1
            CREW -> f.crew?.match == CuratedMatch.ALL && (f.crew?.include?.size ?: 0) > 1
            COMPANIES ->
                f.companies?.match == CuratedMatch.ALL && (f.companies?.include?.size ?: 0) > 1
            else -> false
        }
        return if (setMatches) "$number, all of" else number
    }

    /** The filter's effective value as a short noun phrase, or null when untouched. */
    fun valueText(f: CuratedListFilter): String? {
        // Each `!!` below reads a field that isActive has just shown to be non-null, and a votes
        // floor above 50 is itself non-null.
        if (!isActive(f)) return null
        return when (this) {
            RELEASED -> releasedText(f.released!!)
            LANGUAGE -> {
                val code = f.language!!
                // A code that comes back unchanged or empty is shown upper-cased instead, so an
                // unrecognised "xx" becomes "XX".
                val name = java.util.Locale.forLanguageTag(code).getDisplayLanguage(java.util.Locale.getDefault())
                if (name.isNotEmpty() && name != code) name else code.uppercase()
            }
            ORIGIN_COUNTRY -> {
                val code = f.originCountry!!
                // Locale.Builder throws on an ill-formed region; runCatching turns that into null,
                // and the raw code is shown instead.
                val name = runCatching {
                    java.util.Locale.Builder().setRegion(code).build().getDisplayCountry(java.util.Locale.getDefault())
                }.getOrNull()
                if (!name.isNullOrEmpty() && name != code) name else code
            }
            // A zero minimum is dropped when there is a maximum.
            RUNTIME -> {
                val r = f.runtime!!
                // With min 0 and max 90 this gives "Up to 90 min"; with min 0 and no max it gives
                // "0 or more min"; with 60 and 120 it gives "60 to 120 min".
                valueTextRange(r.min?.takeIf { it != 0 || r.max == null }?.toString(), r.max?.toString())
                    ?.let { "$it min" }
            }
            RATING -> {
                val r = f.rating!!
                // Both ends are formatted with number, and a min equal to the max collapses to a
                // single value.
                valueTextRange(r.min?.let { number(it) }, r.max?.let { number(it) })
            }
            VOTES -> "${count(f.votesMin!!)} or more"
            IMDB -> {
                val e = f.externalRatings!!
                // With both floors set, the rating phrase comes first, then the votes phrase after
                // a comma; with only the votes floor, the votes phrase stands alone.
                val votes = e.imdbVotesMin?.let { "${count(it)} votes or more" }
                e.imdbMin?.let { listOfNotNull("${number(it)} or more", votes).joinToString(", ") } ?: votes
            }
            ROTTEN_TOMATOES -> "${f.externalRatings!!.rtMin}% or more"
            METACRITIC -> "${f.externalRatings!!.metacriticMin} or more"
            // Roger Ebert is a ceiling, so it reads "or fewer", unlike the other external floors.
            ROGER_EBERT -> "${CuratedLadder.rating(f.externalRatings!!.rogerEbertMax!!)} stars or fewer"
            HIDE_WATCHED -> "Watched titles hidden"
            // The other kinds are shown as chips instead.
            else -> null
        }
    }

    private fun releasedText(r: CuratedReleased): String? {
        // A rolling window takes precedence, and any from or to bound is appended to it as a
        // further clause.
        r.withinDays?.let { days ->
            var text = "Last ${CuratedLadder.days(days)}"
            r.from?.let { // a rolling window can still be floored
                val glue = year(it, "01-01")?.let { y -> "$y or later" } ?: "not before ${longDate(it)}"
                text += ", $glue"
            }
            r.to?.let { text += ", up to ${longDate(it)}" }
            return text
        }
        // A bound collapses to a year only when it is the first or last day of that year, so
        // 1990-01-01 to 1999-12-31 reads "1990 to 1999", and the same year at both ends reads
        // "1990".
        val fromYear = r.from?.let { year(it, "01-01") }
        val toYear = r.to?.let { year(it, "12-31") }
        return when {
            r.from != null && r.to != null -> when {
                // If either bound is not a whole-year edge, both are written as long dates.
                fromYear != null && toYear != null ->
                    if (fromYear == toYear) fromYear else "$fromYear to $toYear"
                else -> "${longDate(r.from)} to ${longDate(r.to)}"
            }
            r.from != null -> fromYear?.let { "$it or later" } ?: "Since ${longDate(r.from)}"
            r.to != null -> toYear?.let { "$it or earlier" } ?: "Up to ${longDate(r.to)}"
            else -> null
        }
    }

    /**
     * One clause for this filter, naming the things it matches, or null when it
     * is untouched.
     */
    fun summary(
        f: CuratedListFilter,
        name: (CuratedFilterKind, Int) -> String? = { _, _ -> null },
    ): String? {
        // Five included genres (Action, Comedy, Drama, Horror, War) and an excluded Romance give
        // "Genre: Action, Comedy, Drama +2 more; not Romance".
        val chips = chips(f, name)
        if (chips.isEmpty()) return null
        val include = chips.filterNot(CuratedFilterChip::isExcluded).map(CuratedFilterChip::label)
        val exclude = chips.filter(CuratedFilterChip::isExcluded).map(CuratedFilterChip::label)
        val parts = buildList {
            if (include.isNotEmpty()) add(include.joinToRun())
            if (exclude.isNotEmpty()) add("not " + exclude.joinToRun())
        }
        // The heading comes from groupLabel, so it can carry the country, region or ", all of".
        return "${groupLabel(f)}: ${parts.joinToString("; ")}"
    }

    /** Names up to three, then counts the rest, unless only one more would be left out. */
    private fun List<String>.joinToRun(): String {
        // With four items all are named, since "+1 more" would be no shorter; with five, three are
        // named and "+2 more" follows.
        val summaryRunLimit = 3
        return when {
            size <= summaryRunLimit + 1 -> joinToString(", ")
            else ->
                "${take(summaryRunLimit).joinToString(", ")} +${size - summaryRunLimit} more"
        }
    }

    /** Picked by searching rather than from a fixed set of choices. */
    val isSearched: Boolean get() = this in setOf(KEYWORDS, COMPANIES, CAST, CREW, NETWORKS)

    /** Choices come from a catalogue. */
    fun isCatalogue(): Boolean =
        this in setOf(GENRES, PROVIDERS, CERTIFICATION, LANGUAGE, ORIGIN_COUNTRY, NETWORKS)

    /** Only one value can be chosen. */
    fun isSingleChoice(): Boolean = this == LANGUAGE || this == ORIGIN_COUNTRY

    /** Whether values can also be excluded. */
    val canExclude: Boolean
        get() = this in setOf(GENRES, KEYWORDS, COMPANIES, PROVIDERS)

    /** The empty field prompt, so it says what is being looked up. */
    val searchPrompt: String
        get() = when (this) {
            // Kinds without a prompt of their own fall back to the plain "Search".
            GENRES -> "Search genres"
            KEYWORDS -> "Search keywords, such as time travel"
            LANGUAGE -> "Search languages"
            ORIGIN_COUNTRY -> "Search countries"
            CERTIFICATION -> "Search age ratings"
            PROVIDERS -> "Search streaming services"
            NETWORKS -> "Search networks, such as PBS Kids"
            CAST -> "Search actors"
            CREW -> "Search directors, writers and other crew"
            COMPANIES -> "Search studios, such as A24"
            else -> "Search"
        }

    val emptySummary: String
        get() = label

    /**
     * Every formatter here reads Locale.getDefault at call time, so the text follows a change of
     * locale without any caching.
     */
    companion object {
        /**
         * Capitalises the first letter and upper-cases every word that looks
         * like an initialism.
         */
        fun keywordTitle(keyword: String): String =
            keyword.split(" ").joinToString(" ") { word ->
                val letters = word.filter { it.isLetter() }
                // Two to four letters, nothing but letters and no vowels.
                val acronym = letters.length in 2..4 &&
                    letters.length == word.length &&
                    letters.lowercase().none { it in "aeiouy" }
                // A word counts as an initialism only if it is made entirely of 2 to 4 letters
                // with no vowel, y included: "dc comics" becomes "DC comics", while "u.s." stays
                // as it is because of the dots.
                if (acronym) word.uppercase() else word
            }
                .replaceFirstChar { it.uppercase() }

        /**
         * Expects an ISO yyyy-MM-dd date; any text that does not parse is returned unchanged.
         */
        internal fun longDate(iso: String): String =
            runCatching {
                java.time.LocalDate.parse(iso).format(
                    java.time.format.DateTimeFormatter
                        .ofLocalizedDate(java.time.format.FormatStyle.LONG)
                        .withLocale(java.util.Locale.getDefault()),
                )
            }.getOrDefault(iso)

        /**
         * Splits at the first hyphen only, so "2001-01-01" with "01-01" gives "2001", while
         * "2001-03-05" gives null.
         */
        private fun year(iso: String, monthDay: String): String? {
            val parts = iso.split("-", limit = 2)
            return if (parts.size == 2 && parts[1] == monthDay && parts[0].length == 4) parts[0] else null
        }

        /** Formats with the locale's digit grouping. */
        internal fun count(value: Int): String =
            java.text.NumberFormat.getIntegerInstance(java.util.Locale.getDefault()).format(value)

        /**
         * Average ratings and IMDb scores share the formatting that CuratedLadder applies to Roger
         * Ebert stars.
         */
        internal fun number(value: Double): String = CuratedLadder.rating(value)

        /**
         * Equal ends collapse to one value, a lone min reads "or more", and a lone max reads "Up
         * to".
         */
        private fun valueTextRange(min: String?, max: String?): String? = when {
            min != null && max != null -> if (min == max) min else "$min to $max"
            min != null -> "$min or more"
            max != null -> "Up to $max"
            else -> null
        }

        /**
         * Keeps declaration order, so the kinds offered for a pool appear in the same order as the
         * enum.
         */
        fun available(media: CuratedMediaType): List<CuratedFilterKind> = entries.filter { it.allows(media) }

        /** The kinds that do not apply to the ALL pool. */
        val oneKindOnly: List<CuratedFilterKind>
            get() = entries.filterNot { it.allows(CuratedMediaType.ALL) }
    }
}
