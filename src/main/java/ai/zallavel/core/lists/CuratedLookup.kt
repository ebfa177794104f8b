package ai.zallavel.core.lists

import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.server.CuratedListServerClient
import ai.zallavel.core.tmdb.TMDBClient

import java.text.Collator
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Shared name-resolution + catalogue/search layer for TMDB curated lists.
 *
 * All catalogues, name tables and fetch failures live in a single [State],
 * so nothing is fetched twice.
 */
class CuratedLookup(
    private val tmdb: TMDBClient,
    private val server: CuratedListServerClient,
    private val isDemoMode: () -> Boolean,
) {
    // region Catalogue state

    data class State(
        val names: Map<CuratedFilterKind, Map<Int, String>> = emptyMap(),
        val genreLists: Map<CuratedMediaType, List<CuratedOption>> = emptyMap(),
        val providerLists: Map<String, List<CuratedOption>> = emptyMap(),
        /** The TV-network list (empty query); fetched once. */
        val networkList: List<CuratedOption>? = null,
        val certificationLists: Map<CuratedMediaType, Map<String, List<String>>> = emptyMap(),
        val serverCatalogue: CuratedCatalogue? = null,
        val failures: Map<String, String> = emptyMap(),
    )

    /** The single source of truth for every catalogue and name table. */
    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()

    /** Current value of [mutable]. */
    private val s: State
        get() = mutable.value

    private val isDemo: Boolean
        get() = isDemoMode()

    // endregion

    // region Chip display names

    /** A human name for [id] under [kind], or null while it hasn't resolved.
     *  Reads only the cache, so it never blocks. In demo mode the local demo
     *  lists, including the long keyword list, resolve it too. */
    fun name(kind: CuratedFilterKind, id: Int): String? {
        // Reads the table through table(kind), so a crew id finds names stored under CAST.
        s.names[table(kind)]?.get(id)?.let { return it }
        if (!isDemo) return null
        // The long keyword list is only consulted here, for naming, and is not offered by search.
        val pool = if (kind == CuratedFilterKind.KEYWORDS)
            demoOptions(kind) + CuratedListDemo.longListKeywords
        else demoOptions(kind)
        return pool.firstOrNull { it.id == id }?.name
    }

    /** Store options' names into [kind]'s table. */
    private fun remember(kind: CuratedFilterKind, options: List<CuratedOption>) {
        if (options.isEmpty()) return
        // Uses update so concurrent writers merge rather than overwrite; a repeated id takes the
        // newest name.
        mutable.update { st ->
            val key = table(kind)
            val table = st.names[key].orEmpty()
            // Adds to the existing table instead of replacing it, so names from earlier searches
            // stay resolvable.
            st.copy(names = st.names + (key to (table + options.associate { it.id to it.name })))
        }
    }

    /** Cache the name the user picked, so the chip labels itself instantly.
     *  Crew folds into the cast table, as in [name]. */
    fun rememberChosen(kind: CuratedFilterKind, option: CuratedOption) {
        remember(kind, listOf(option))
    }

    /** Batch-resolve the ids in [filter] the table doesn't already know,
     *  priming the name cache. The filter's genres/providers catalogues are
     *  loaded too. Best-effort: demo mode resolves nothing and failed
     *  catalogue loads are ignored. */
    suspend fun resolveNames(filter: CuratedListFilter) {
        if (isDemoMode()) return
        // Catalogue load failures are ignored here.
        filter.genres?.let {
            // Any error, including cancellation, is swallowed here, so a cancelled resolve still
            // carries on to the lookups below.
            runCatching {
                genres(filter.mediaType)
            }
        }
        filter.providers?.let {
            runCatching {
                providers(filter.mediaType, it.region)
            }
        }
        suspend fun prime(
            kind: CuratedFilterKind,
            tree: String,
            requested: List<Int>,
        ) {
            // Checks via name, so ids already in the cache are skipped; in demo mode this is never
            // reached because of the early return above.
            val missing = requested.filter { name(kind, it) == null }
            if (missing.isEmpty()) return
            // Look the missing ids up concurrently; unresolved ones are skipped.
            val found = coroutineScope {
                // All lookups run at once inside one scope; each failure turns into null and is
                // dropped, so one bad id never fails the batch.
                missing.map { id ->
                    async { runCatching { tmdb.name(tree, id) }.getOrNull()?.let { CuratedOption(id, it) } }
                }.awaitAll().filterNotNull()
            }
            remember(kind, found)
        }

        // Keywords and companies resolve both included and excluded ids; cast, crew and networks
        // only their included ones.
        prime(CuratedFilterKind.KEYWORDS, "keyword",
            filter.keywords?.let { it.include + it.exclude }.orEmpty())
        prime(CuratedFilterKind.COMPANIES, "company",
            filter.companies?.let { it.include + it.exclude }.orEmpty())
        // Crew ids go into the cast table too, matching how table folds CREW into CAST, so both
        // share one lookup pass.
        prime(
            CuratedFilterKind.CAST, "person",
            filter.cast?.include.orEmpty() + filter.crew?.include.orEmpty(),
        )
        prime(CuratedFilterKind.NETWORKS, "network",
            filter.networks?.include.orEmpty())
    }

    // endregion

    // region Catalogue + search

    /** The curated-list catalogue in effect: the demo one in demo mode, else
     *  the server's, or [CuratedCatalogue.NONE] until it has loaded. */
    val catalogue: CuratedCatalogue
        get() = if (isDemo) CuratedCatalogue.DEMO
        else s.serverCatalogue ?: CuratedCatalogue.NONE

    /** Load the server catalogue once. Failures leave it unset so a later
     *  call retries. */
    suspend fun loadCatalogue() {
        // Returns early in demo mode and once a catalogue is cached, so at most one successful
        // server fetch happens.
        if (isDemo || s.serverCatalogue != null) return
        // Cancellation is rethrown so the caller's scope can stop; every other failure becomes
        // null and leaves the catalogue unset for a retry.
        val catalogue = try {
            CuratedCatalogue.parse(server.catalogue())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        catalogue?.let { mutable.update { st -> st.copy(serverCatalogue = it) } }
    }

    /** Resolve the keyword terms in [text]: locally in demo mode, otherwise in
     *  a single server round trip. */
    suspend fun lookupKeywords(text: String): List<CuratedKeywordLookup> {
        // Terms are already trimmed, non-empty and deduplicated by their folded form.
        val terms = splitKeywords(text)
        if (terms.isEmpty()) return emptyList()
        if (isDemo) {
            // Fully local: resolve what the demo tables know, list the rest —
            // demo mode never touches the real server.
            return terms.map { term ->
                val hit = CuratedListDemo.keywords.firstOrNull {
                    // The first demo keyword whose folded name contains the folded term wins, e.g.
                    // "cafe" hits "Café Society".
                    fold(it.name).contains(fold(term))
                }
                CuratedKeywordLookup(
                    term,
                    hit?.let {
                        CuratedKeywordLookup.Keyword(it.id, it.name)
                    },
                    emptyList(),
                )
            }
        }
        // Sends all terms in one request, joined with ", ", e.g. "space, robots".
        val results = server.lookupKeywords(terms.joinToString(", "))
            .map { CuratedKeywordLookup.parse(it) }
        // Only matched terms are cached; results with no match add nothing to the keyword table.
        remember(
            CuratedFilterKind.KEYWORDS,
            results.mapNotNull { it.match }.map { CuratedOption(it.id, it.name) },
        )
        return results
    }

    suspend fun search(kind: CuratedFilterKind, query: String): List<CuratedOption> {
        val text = query.trim()
        // A blank or whitespace-only query returns nothing without any network call.
        if (text.isEmpty()) return emptyList()
        if (isDemo) {
            val folded = fold(text)
            val local = demoOptions(kind).filter { fold(it.name).contains(folded) }
            // Demo people are split by department the same way as live results, so cast and crew
            // panels differ.
            return if (kind == CuratedFilterKind.CAST || kind == CuratedFilterKind.CREW) {
                peopleOffered(local, kind)
            } else {
                local
            }
        } else {
            val options: List<CuratedOption> = when (kind) {
                CuratedFilterKind.KEYWORDS -> tmdb.searchKeyword(text).map {
                    CuratedOption(
                        it.id,
                        it.name,
                    )
                }

                CuratedFilterKind.COMPANIES -> {
                    val seen = mutableSetOf<String>()
                    tmdb.searchCompany(text).map {
                        CuratedOption(
                            it.id,
                            it.name,
                            detail = it.originCountry.orEmpty().takeIf { it.isNotEmpty() },
                        )
                    }.filter {
                        // The key folds nothing, so names differing only in case or accents stay
                        // as separate rows; each name+country pair is offered once, first
                        // occurrence wins.
                        seen.add(it.name + "|" + (it.detail ?: ""))
                    }
                }

                CuratedFilterKind.CAST,
                CuratedFilterKind.CREW,
                -> peopleOffered(
                    tmdb.searchPerson(text)
                        .map {
                            CuratedOption(
                                it.id,
                                it.name,
                                detail = it.knownForDepartment,
                            )
                        },
                    kind,
                )

                CuratedFilterKind.NETWORKS -> server.networks(text).mapNotNull { CuratedNetwork.parse(it) }
                    .map { option(it) }

                else -> emptyList()
            }
            // Every live result is cached by name, so chips chosen from it label themselves at
            // once.
            remember(kind, options)
            return options
        }
    }

    // endregion

    // region Demo (fully local)

    private fun demoOptions(kind: CuratedFilterKind): List<CuratedOption> =
        when (kind) {
            CuratedFilterKind.KEYWORDS -> CuratedListDemo.keywords

            CuratedFilterKind.COMPANIES -> CuratedListDemo.companies

            // Cast and crew share one demo list; peopleOffered separates them in search.
            CuratedFilterKind.CAST, CuratedFilterKind.CREW ->
                CuratedListDemo.people

            CuratedFilterKind.NETWORKS -> CuratedListDemo.networks

            CuratedFilterKind.PROVIDERS -> CuratedListDemo.providers

            // Movie and TV genres are combined so a genre id from either type gets a name.
            CuratedFilterKind.GENRES ->
                demoGenres(CuratedMediaType.MOVIE) +
                    CuratedListDemo.tvGenres

            else -> emptyList()
        }

    // endregion

    // region TV networks

    /** The memoized empty-query TV-network list, or null until fetched (demo
     *  resolves locally). */
    fun cachedNetworks(): List<CuratedOption>? = if (isDemo) CuratedListDemo.networks
    else s.networkList

    /** The TV-network list: one server call (`/networks` with an empty
     *  query), memoized. Only successes memoize. */
    suspend fun networks(): List<CuratedOption> {
        cachedNetworks()?.let { return it }
        // The key has no region, so its failures all land under "networks-tv-"-style keys from
        // catalogueKey.
        val key = catalogueKey(CuratedFilterKind.NETWORKS, CuratedMediaType.TV)
        return loading(key) {
            val options = server.networks("")
                .mapNotNull { CuratedNetwork.parse(it) }
                .map { option(it) }
            // Only stored after a successful fetch; a throw leaves networkList null so the next
            // call retries.
            mutable.update { st -> st.copy(networkList = options) }
            remember(CuratedFilterKind.NETWORKS, options)
            options
        }
    }

    // endregion

    // region Genres, providers, certifications

    /** The memoized genre list, or null until fetched (demo resolves
     *  locally). */
    fun cachedGenres(media: CuratedMediaType): List<CuratedOption>? {
        // Normalises the media type first so every variant mapping to the same catalogue shares
        // one cache entry.
        val media = media.catalogueMedia
        // Demo genres are sorted here to match the ordering of the live list.
        return if (isDemo) demoGenres(media).sortedBy { it.name }
        else s.genreLists[media]
    }

    /** Genres for a media type, loading on first request (demo resolves
     *  locally). Only successes memoize. */
    suspend fun genres(media: CuratedMediaType): List<CuratedOption> {
        val media = media.catalogueMedia
        cachedGenres(media)?.let { return it }
        val key = catalogueKey(CuratedFilterKind.GENRES, media)
        return loading(key) {
            // Sorted by name before caching, so both cached and fresh calls return the same order.
            val options = tmdb.genres(media.rawValue)
                .map { CuratedOption(it.id, it.name) }
                .sortedBy { it.name }
            mutable.update { st -> st.copy(genreLists = st.genreLists + (media to options)) }
            remember(CuratedFilterKind.GENRES, options)
            options
        }
    }

    /** The memoized per-(media type, region) provider list, or null until
     *  fetched (demo has one local catalogue). */
    fun cachedProviders(media: CuratedMediaType, region: String): List<CuratedOption>? {
        val media = media.catalogueMedia
        return if (isDemo) CuratedListDemo.providers
        else s.providerLists["${media.rawValue}-$region"]
    }

    /** Per-(media type, region) provider list, loading on first request (demo
     *  has one local catalogue). Only successes memoize. */
    suspend fun providers(media: CuratedMediaType, region: String): List<CuratedOption> {
        val media = media.catalogueMedia
        cachedProviders(media, region)?.let { return it }
        val key = catalogueKey(CuratedFilterKind.PROVIDERS, media, region)
        return loading(key) {
            val options = tmdb.watchProviders(media.rawValue, region)
                .filter { !isJustWatchEntry(it.providerName) }
                .map { CuratedOption(it.providerId, it.providerName) }
            mutable.update { st ->
                st.copy(providerLists = st.providerLists + ("${media.rawValue}-$region" to options))
            }
            remember(CuratedFilterKind.PROVIDERS, options)
            options
        }
    }

    /** The memoized certification table (region → ratings), or null until
     *  fetched (demo has a local one). */
    fun cachedCertifications(media: CuratedMediaType): Map<String, List<String>>? {
        val media = media.catalogueMedia
        return if (isDemo) CuratedListDemo.certifications(media)
        else s.certificationLists[media]
    }

    /** Certification table per media type, loading on first request (demo has
     *  one local table). Only successes memoize. */
    suspend fun certifications(media: CuratedMediaType): Map<String, List<String>> {
        val media = media.catalogueMedia
        cachedCertifications(media)?.let { return it }
        val key = catalogueKey(CuratedFilterKind.CERTIFICATION, media)
        return loading(key) {
            val certifications = tmdb.certifications(media.rawValue)
                .mapValues { (_, ratings) -> ratings.map { it.certification } }
            mutable.update { st ->
                st.copy(certificationLists = st.certificationLists + (media to certifications))
            }
            certifications
        }
    }

    // endregion

    // region Load state (failure surfacing)

    /** The last fetch failure message per catalogue-call key, present only
     *  while that fetch is failing (cleared on its next success). */
    val failures: Map<String, String>
        get() = s.failures

    /** Run [body], recording its failure under [key] in [failures] and
     *  clearing it on success. Failures are rethrown; cancellation leaves the
     *  table untouched. */
    private suspend fun <T> loading(key: String, body: suspend () -> T): T {
        // The failure entry is only removed after body returns, so a success clears a stale
        // message and a thrown body keeps the new one.
        try {
            val value = body()
            mutable.update { it.copy(failures = it.failures - key) }
            return value
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            mutable.update { it.copy(failures = it.failures + (key to e.localizedDescriptionText())) }
            throw e
        }
    }

    // endregion

    companion object {
        /** Splits a keyword list on commas, semicolons and newlines. */
        private val KEYWORD_SEPARATORS: Regex = Regex("""[,;\n\r]+""")

        /**
         * Matches combining marks left after NFD decomposition, so removing them strips accents.
         */
        private val MARKS: Regex = Regex("""\p{Mn}+""")

        // Crew names share the cast table.
        private fun table(kind: CuratedFilterKind): CuratedFilterKind =
            if (kind == CuratedFilterKind.CREW) CuratedFilterKind.CAST else kind

        /** The demo genre list for a media type. */
        private fun demoGenres(media: CuratedMediaType): List<CuratedOption> =
            when (media) {
                CuratedMediaType.TV -> CuratedListDemo.tvGenres
                else -> CuratedListDemo.movieGenres
            }

        /** Cast panels offer actors, crew panels everyone else. */
        fun peopleOffered(
            people: List<CuratedOption>,
            kind: CuratedFilterKind,
        ): List<CuratedOption> = people.filter {
            if (kind == CuratedFilterKind.CAST) {
                // Cast keeps only people whose department is exactly "Acting"; crew keeps everyone
                // else, including people with no department.
                it.detail == "Acting"
            } else {
                it.detail != "Acting"
            }
        }

        // A network as an option; its country shows by name, or as the code
        // when the platform can't name it.
        private fun option(network: CuratedNetwork): CuratedOption {
            // Falls back to the raw code when the platform gives an empty country name.
            val region = network.country?.let { countryName(it).ifEmpty { it } }
            return CuratedOption(network.id, network.name, detail = region)
        }

        /** ISO language codes paired with their display names, sorted by
         *  name; codes without a real name are dropped. */
        val languages: List<Pair<String, String>> by lazy {
            // Only two-letter codes are kept, and those whose display name is empty or just echoes
            // the code.
            Locale.getISOLanguages()
                .filter { it.length == 2 }
                .mapNotNull { code ->
                    languageName(code).takeIf { it.isNotEmpty() && it != code }?.let { code to it }
                }
                .sortedWith { a, b -> collator.compare(a.second, b.second) }
        }

        /** ISO country codes paired with their display names, sorted by
         *  name; codes without a real name are dropped. */
        val countries: List<Pair<String, String>> by lazy {
            // Letter-only two-letter codes are kept, so numeric region codes never appear.
            Locale.getISOCountries()
                .filter { code ->
                    code.length == 2 && code.all { it.isLetter() }
                }
                .mapNotNull { code ->
                    countryName(code).takeIf { it.isNotEmpty() && it != code }?.let { code to it }
                }
                // Ordered by the default locale's collation.
                .sortedWith { a, b -> collator.compare(a.second, b.second) }
        }

        /**
         * A fresh collator per access follows the current default locale, though the lazy lists
         * sort only once.
         */
        private val collator: Collator
            get() = Collator.getInstance(Locale.getDefault())

        /** The fetch-failure key for one catalogue call: the [kind] plus the
         *  media type and region that distinguish its fetches in the failure
         *  table. */
        fun catalogueKey(
            kind: CuratedFilterKind,
            media: CuratedMediaType,
            region: String = "",
        ): String {
            val media = media.catalogueMedia
            // An omitted region leaves a trailing dash, e.g. kind "genres", media "movie" gives
            // "genres-movie-".
            return "${kind.rawValue}-${media.rawValue}-$region"
        }

        /** Whether a provider is a JustWatch entry, matched on the folded
         *  name. These are hidden from provider lists. */
        fun isJustWatchEntry(name: String): Boolean {
            // Folding makes the match case- and accent-insensitive, so "JustWatch TV" is hidden.
            return fold(name).contains("justwatch")
        }

        fun splitKeywords(text: String): List<String> {
            // Deduplicates on the folded form, so "Café, cafe" keeps only "Café", the first
            // spelling.
            val seen = mutableSetOf<String>()
            return KEYWORD_SEPARATORS.split(text)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .filter { seen.add(fold(it)) }
        }

        /** Whether the text holds a keyword list (separators present) rather
         *  than a single word or phrase. */
        fun holdsKeywordList(text: String): Boolean = KEYWORD_SEPARATORS.containsMatchIn(text)

        /** Diacritic- and case-insensitive fold for search filtering. */
        fun fold(text: String): String =
            MARKS.replace(Normalizer.normalize(text, Normalizer.Form.NFD), "")
                .lowercase()

        /** Whether [name] contains the trimmed [query], folded; a blank query
         *  matches everything. */
        fun matches(name: String, query: String): Boolean =
            query.isBlank() || fold(name).contains(fold(query.trim()))

        /** The device's region, or "US". */
        val defaultRegion: String
            get() = Locale.getDefault().country.takeIf { it.length == 2 } ?: "US"

        /** The human region name for a two-letter code, for pickers and chips;
         *  empty when it can't be named. */
        fun countryName(code: String): String {
            return try {
                // Any platform failure, such as an invalid region code, becomes an empty name
                // instead of an error.
                Locale.Builder().setRegion(code).build().getDisplayCountry(Locale.getDefault())
            } catch (t: Throwable) {
                ""
            }
        }

        /** The human language name for a two-letter code, for pickers and
         *  chips; empty when it can't be named. */
        fun languageName(code: String): String {
            return try {
                // An invalid language code yields an empty string rather than throwing.
                Locale.Builder().setLanguage(code).build()
                    .getDisplayLanguage(Locale.getDefault())
            } catch (t: Throwable) {
                ""
            }
        }
    }
}
