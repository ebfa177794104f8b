package ai.zallavel.core.lists

import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.server.CuratedListException
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Filters, preview, validation and dirty tracking for one curated list. Device-side search lives
 *  on [CuratedLookup]; persistence lives on [CuratedListStore]. */
class CuratedListEditor(
    list: CuratedList?,
    newMediaType: CuratedMediaType,
    private val store: CuratedListStore,
    val lookup: CuratedLookup,
    private val scope: CoroutineScope,
) {

    /** How a value relates to one filter block: not mentioned, included, or excluded. */
    enum class Choice { NONE, INCLUDE, EXCLUDE }

    companion object {
        const val PREVIEW_DELAY_MS: Long = 600
        const val SEARCH_DELAY_MS: Long = 300
        /** The most matches TMDB will count. */
        const val TMDB_COUNT_CAP: Int = 20_000
        /** The longest name the editor will save. */
        const val NAME_LIMIT: Int = 80

        private const val ROW_LIMIT: Int = 10
        private const val STAGED_ROW_LIMIT: Int = 4
        // Index into [CuratedLadder.days] used for the recent-release window.
        private const val RECENT_DAYS_INDEX: Int = 6
        // TMDB's Animation genre id.
        private const val ANIMATION: Int = 16

        /** Integer → locale-grouped string ("1,235"). */
        fun fmt(n: Int): String = NumberFormat.getIntegerInstance(Locale.getDefault()).format(n)
    }

    /** Everything the editor shows. [errors] maps each refusal to the part of the form it is
     *  about, so a failure points at the rule instead of sitting on the whole screen. */
    data class State(
        val listId: String?,
        val name: String,
        val filter: CuratedListFilter,
        val shownKinds: List<CuratedFilterKind>,
        val openKind: CuratedFilterKind? = null,
        val autoRequest: Boolean,
        val pinToDiscover: Boolean,
        /** What a pasted keyword list could not match, or why looking it up failed. */
        val keywordPasteNote: String? = null,
        val isAddingKeywords: Boolean = false,
        val preview: CuratedPreview? = null,
        val isPreviewLoading: Boolean = false,
        val previewFailure: String? = null,
        /** The full resolution of the current filter, fetched by "Show full list" and dropped
         *  whenever the filter changes. */
        val fullList: CuratedPreview? = null,
        val isFullListLoading: Boolean = false,
        val fullListFailure: String? = null,
        val searchText: String = "",
        val suggestions: List<CuratedOption> = emptyList(),
        val searchInFlight: Boolean = false,
        /** Which query [suggestions] answers. Until it catches up with [searchText], the field is
         *  not confident there is no match: it could be about to find one. */
        val answeredQuery: String? = null,
        val searchFailure: String? = null,
        val errors: Map<CuratedEditorTarget, String> = emptyMap(),
        val isSaving: Boolean = false,
        /** A provider region chosen while the filter has no provider block to hold it. */
        val pendingProviderRegion: String? = null,
        /** The same, for the certification country. */
        val pendingCertificationCountry: String? = null,
        // What the current values are compared with to decide whether there is anything to save.
        val savedName: String,
        val savedFilter: CuratedListFilter,
        val savedAutoRequest: Boolean,
        val savedPin: Boolean,
    )

    private val mutable: MutableStateFlow<State> = MutableStateFlow(
        // A saved list opens the rows it is filtered on and nothing more; a new list opens none.
        run {
            val filter = list?.filter ?: CuratedListFilter(mediaType = newMediaType)
            val requestsNewTitles = list?.requestsNewTitles ?: false
            /**
             * A new list starts pinned; a saved one reads its pin from the store.
             */
            val pinToDiscover = if (list != null) store.isPinned(list.id) else true
            val name = list?.name ?: ""
            State(
                listId = list?.id,
                name = name,
                filter = filter,
                shownKinds = filter.activeKinds,
                autoRequest = requestsNewTitles,
                pinToDiscover = pinToDiscover,
                savedName = name, savedFilter = filter,
                savedAutoRequest = requestsNewTitles, savedPin = pinToDiscover,
            )
        }
    )
    val state: StateFlow<CuratedListEditor.State> = mutable.asStateFlow()

    private val current: State get() = mutable.value

    val listId: String? get() = current.listId
    var name: String
        get() = current.name
        set(value) {
            // Editing the name clears any refusal about it.
            mutable.update { st ->
                if (value == st.name) st else st.copy(name = value, errors = st.errors - CuratedEditorTarget.Name)
            }
        }
    val filter: CuratedListFilter get() = current.filter
    val shownKinds: List<CuratedFilterKind> get() = current.shownKinds
    val openKind: CuratedFilterKind? get() = current.openKind
    val searchText: String get() = current.searchText
    var autoRequest: Boolean
        get() = current.autoRequest
        set(value) {
            mutable.update { it.copy(autoRequest = value) }
        }
    var pinToDiscover: Boolean
        get() = current.pinToDiscover
        set(value) {
            mutable.update { it.copy(pinToDiscover = value) }
        }

    /** A new list, not yet saved. */
    val isNew: Boolean get() = current.listId == null

    val mediaType: CuratedMediaType get() = current.filter.mediaType

    // MARK: Dirty tracking

    /** True when something would actually be saved. */
    val isDirty: Boolean
        get() = listIsDirty || current.pinToDiscover != current.savedPin

    /** Whether the list's own fields differ from what was saved; the pin is compared separately. */
    private val listIsDirty: Boolean
        get() = current.name != current.savedName
            || current.filter != current.savedFilter
            || current.autoRequest != current.savedAutoRequest

    // MARK: Filter rows (sheet vocabulary)

    /** Whether the release filter uses the recent-days window. */
    val releasedRecent: Boolean get() = current.filter.released?.withinDays != null

    /** Why auto-request cannot be turned on, or null when it can (or already is, as saved). */
    val autoRequestUnavailableReason: String?
        get() = if (current.savedAutoRequest) null
        else store.arrConnection.autoRequestUnavailableReason(mediaType)

    /** The one edit that changes the filter. A real change drops the loaded full list, clears the
     *  filter refusals and schedules a new preview. */
    fun update(change: (CuratedListFilter) -> CuratedListFilter) {
        val next = change(current.filter)
        // An unchanged filter returns early, so no preview is rescheduled and the full list
        // survives no-op edits.
        if (next == current.filter) return
        // A full list still loading was resolving the old filter.
        fullListTask?.cancel()
        mutable.update { st ->
            // A change to the filter clears the refusals about it; a name refusal stays.
            st.copy(
                filter = next,
                fullList = null,
                isFullListLoading = false,
                errors = st.errors.filterKeys { it == CuratedEditorTarget.Name },
            )
        }
        schedulePreview()
    }

    /** Only a new list can change its media type. The rows the new type cannot hold leave the
     *  form, and the filter is switched over to the new type. */
    fun setMediaType(media: CuratedMediaType) {
        // Only new lists switch type; saved lists keep theirs.
        if (!isNew || media == mediaType) return
        // Leave the rows it can no longer hold.
        mutable.update { it.copy(shownKinds = it.shownKinds.filter { kind -> kind.allows(media) }) }
        // Closing happens before the filter switches, while the row's old values are still in the
        // filter it inspects.
        current.openKind?.let { if (!it.allows(media)) setOpenKind(null) }
        update { it.switching(media) }
    }

    /** Bring a row onto the form and open it. */
    fun add(kind: CuratedFilterKind) {
        // A row for the other media type is never offered.
        if (!kind.allows(mediaType)) return
        if (kind !in current.shownKinds) {
            // Added to shownKinds before turning on hideWatched, and opened last, so setOpenKind
            // sees the row as already shown.
            mutable.update { it.copy(shownKinds = it.shownKinds + kind) }
            // The watched row has no value to pick, so adding it turns it on.
            if (kind == CuratedFilterKind.HIDE_WATCHED) update { f -> f.copy(hideWatched = true) }
        }
        setOpenKind(kind)
    }

    /** Takes a row off the form, with its refusal and its part of the filter. */
    fun remove(kind: CuratedFilterKind) {
        mutable.update { it.copy(shownKinds = it.shownKinds - kind) }
        // Closed before its values are cleared, so setOpenKind's cleanup judges the row while it
        // still holds values; the row is already off the form either way.
        if (current.openKind == kind) setOpenKind(null)
        mutable.update { it.copy(errors = it.errors - (CuratedEditorTarget.Filter(kind))) }
        update { kind.clear(it) }
    }

    fun toggleOpen(kind: CuratedFilterKind) {
        setOpenKind(if (current.openKind == kind) null else kind)
    }

    /** One panel open at a time. Closing a row that holds nothing takes it off the form, and the
     *  search field starts over for the newly opened one. */
    fun setOpenKind(kind: CuratedFilterKind?) {
        val previous = current.openKind
        if (kind == previous) return
        // A search still running belongs to the panel being closed.
        searchTask?.cancel()
        mutable.update { st ->
            st.copy(
                shownKinds = if (previous != null && !previous.isActive(st.filter)) st.shownKinds - previous else st.shownKinds,
                openKind = kind, keywordPasteNote = null, searchText = "", suggestions = emptyList(),
                searchInFlight = false, answeredQuery = null, searchFailure = null,
            )
        }
    }

    fun error(target: CuratedEditorTarget): String? = current.errors[target]

    /** What "Add a filter" offers: the kinds available for this media type that are not on the
     *  form yet, leaving out the ones that need external ratings when those are unavailable. */
    val addableKinds: List<CuratedFilterKind>
        get() = CuratedFilterKind.available(mediaType).filter { it !in current.shownKinds && (!it.needsOMDb || externalRatingsAvailable) }

    /** The row's summary phrase, with ids named through [lookup]; the kind's empty summary when
     *  it has none. */
    fun summary(kind: CuratedFilterKind): String =
        kind.summary(current.filter) { k, id -> lookup.name(k, id) } ?: kind.emptySummary

    /** The chips for the values set under [kind]. Uses [lookup] for ID names. */
    fun chips(kind: CuratedFilterKind): List<CuratedFilterChip> =
        kind.chips(current.filter) { k, id -> lookup.name(k, id) }

    /** The kind's section heading for the current filter. */
    fun groupLabel(kind: CuratedFilterKind): String = kind.groupLabel(current.filter)

    /** Removes the value a chip stands for; a row left empty and closed leaves the form. */
    fun removeChip(chip: CuratedFilterChip) {
        when (val v = chip.value) {
            is CuratedFilterChip.Value.Whole -> {
                // A whole-value chip removes the row outright; the closing check below is skipped.
                remove(chip.kind)
                return
            }
            is CuratedFilterChip.Value.Code ->
                if (chip.kind == CuratedFilterKind.CERTIFICATION) toggleCertification(v.code)
            is CuratedFilterChip.Value.Slug -> setTag(v.slug, Choice.NONE)
            is CuratedFilterChip.Value.Id ->
                if (chip.kind == CuratedFilterKind.RELEASE_TYPES) {
                    CuratedReleaseType.entries.firstOrNull { it.rawValue == v.id }?.let(::toggleReleaseType)
                } else {
                    set(chip.kind, v.id, Choice.NONE)
                }
        }
        // After the value is gone, an emptied row leaves the form unless it is the open panel,
        // which keeps it while the user is still choosing.
        if (!chip.kind.isActive(current.filter) && current.openKind != chip.kind) remove(chip.kind)
    }

    /** The tag genres the catalogue offers for the current media type. */
    val tagGenresOffered: List<CuratedTagGenre>
        get() = lookup.catalogue.tagGenres(mediaType)

    /** Whether a catalogue entry matches what the search field holds. */
    fun catalogueMatches(name: String): Boolean = CuratedLookup.matches(name, current.searchText)

    /** Picks the single value of a one-choice kind; picking the current one clears it. */
    fun pickSingle(kind: CuratedFilterKind, code: String) {
        update { f ->
            when (kind) {
                CuratedFilterKind.LANGUAGE -> f.copy(language = if (f.language == code) null else code)
                CuratedFilterKind.ORIGIN_COUNTRY -> f.copy(originCountry = if (f.originCountry == code) null else code)
                else -> f
            }
        }
    }

    fun singleCode(kind: CuratedFilterKind): String? = when (kind) {
        CuratedFilterKind.LANGUAGE -> current.filter.language
        CuratedFilterKind.ORIGIN_COUNTRY -> current.filter.originCountry
        else -> null
    }

    /** The cached networks while nothing is typed, the search's suggestions after. */
    val networkOptions: List<CuratedOption>?
        get() = if (current.searchText.isBlank()) lookup.cachedNetworks() else current.suggestions

    fun tagChoice(slug: String): Choice {
        val t = current.filter.tagGenres
        return when {
            t?.include?.contains(slug) == true -> Choice.INCLUDE
            t?.exclude?.contains(slug) == true -> Choice.EXCLUDE
            else -> Choice.NONE
        }
    }

    /** Steps a tag through none, include and exclude. */
    fun cycleTag(slug: String) {
        val choice = when (tagChoice(slug)) {
            Choice.NONE -> Choice.INCLUDE
            Choice.INCLUDE -> Choice.EXCLUDE
            Choice.EXCLUDE -> Choice.NONE
        }
        setTag(slug, choice)
    }

    fun setTag(slug: String, choice: Choice) {
        // Choosing one is an answer: there is nothing left to look for.
        if (choice != Choice.NONE) setSearchText("")
        update { f ->
            val t = f.tagGenres ?: CuratedTagFilter()
            // The slug is removed from both sides before being re-added to at most one, so a tag
            // is never both included and excluded.
            val include = (t.include ?: emptyList()).filterNot { it == slug } + listOfNotNull(slug.takeIf { choice == Choice.INCLUDE })
            val exclude = (t.exclude ?: emptyList()).filterNot { it == slug } + listOfNotNull(slug.takeIf { choice == Choice.EXCLUDE })
            // Tags follow the genre block's match when there is one.
            val match = f.genres?.match ?: t.match
            val filter = CuratedTagFilter(include, exclude, match)
            // No tags left means no tag block.
            f.copy(tagGenres = if (filter.isEmpty) null else filter)
        }
    }

    /** Whether the catalogue offers external ratings. */
    val externalRatingsAvailable: Boolean get() = lookup.catalogue.externalRatings

    fun setExternal(change: (CuratedExternalRatings) -> CuratedExternalRatings) {
        update { it.settingExternal(change) }
    }

    /** True when the keyword field holds a pasted list rather than one search term. */
    val keywordFieldHoldsList: Boolean
        get() = current.openKind == CuratedFilterKind.KEYWORDS &&
            CuratedLookup.holdsKeywordList(current.searchText)

    val pastedKeywordCount: Int
        get() = CuratedLookup.splitKeywords(current.searchText).size

    val addPastedKeywordsLabel: String
        get() { val n = pastedKeywordCount; return if (n == 1) "Add 1 Keyword" else "Add $n Keywords" }

    /** Looks up every pasted term; matched keywords land as INCLUDE chips, the field clears, and a
     *  note lists the terms TMDB has no keyword for. */
    fun addPastedKeywords() {
        val text = current.searchText
        mutable.update { it.copy(isAddingKeywords = true) }
        scope.launch {
            try {
                val results = lookup.lookupKeywords(text)
                // Each match goes in through set(), which also remembers its name for the chip.
                for (result in results) result.match?.let { set(CuratedFilterKind.KEYWORDS, it.id, Choice.INCLUDE, it.name) }
                val missed = results.filter { it.match == null }
                // The pasted terms now live as chips.
                setSearchText("")
                // Closest names show when TMDB had some.
                val note = if (missed.isEmpty()) null else
                    "No TMDB keyword for " + missed.joinToString(", ") { r ->
                        val close = r.options.take(2).map { it.name }
                        // Up to two closest names per missed term, for example: “zombie's”
                        // (closest: zombie, zombies).
                        if (close.isEmpty()) "“${r.term}”" else "“${r.term}” (closest: ${close.joinToString(", ")})"
                    } + "."
                mutable.update { it.copy(keywordPasteNote = note) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed lookup reports through the note rather than the page errors; terms
                // already added stay.
                mutable.update { it.copy(keywordPasteNote = error.localizedDescriptionText()) }
            } finally {
                // The flag clears on every path, including cancellation.
                mutable.update { it.copy(isAddingKeywords = false) }
            }
        }
    }

    fun choice(kind: CuratedFilterKind, id: Int): Choice {
        val (inc, exc) = ids(kind)
        return when {
            id in inc -> Choice.INCLUDE
            id in exc -> Choice.EXCLUDE
            else -> Choice.NONE
        }
    }

    /** Kinds that cannot exclude go from include straight back to none. */
    fun cycle(kind: CuratedFilterKind, id: Int) {
        val choice = when (choice(kind, id)) {
            Choice.NONE -> Choice.INCLUDE
            // Kinds without an exclude step skip from INCLUDE back to NONE.
            Choice.INCLUDE -> if (kind.canExclude) Choice.EXCLUDE else Choice.NONE
            Choice.EXCLUDE -> Choice.NONE
        }
        set(kind, id, choice)
    }

    fun set(kind: CuratedFilterKind, id: Int, choice: Choice, name: String? = null) {
        // Remember the name so the chip can show it without another lookup.
        name?.let { lookup.rememberChosen(kind, CuratedOption(id, it)) }
        // Choosing is an answer: there is nothing left to look for.
        if (choice != Choice.NONE) setSearchText("")

        // As with tags, the id leaves both lists first; NONE simply removes it.
        fun inc(list: List<Int>): List<Int> =
            list.filter { it != id } + if (choice == Choice.INCLUDE) listOf(id) else emptyList()

        fun exc(list: List<Int>): List<Int> =
            list.filter { it != id } + if (choice == Choice.EXCLUDE) listOf(id) else emptyList()

        // An emptied block is dropped rather than kept empty.
        fun idBlock(b: CuratedIDFilter?): CuratedIDFilter? =
            (b ?: CuratedIDFilter()).let { CuratedIDFilter(inc(it.include), exc(it.exclude), it.match) }
                .takeUnless { it.isEmpty }

        fun includeBlock(b: CuratedIncludeFilter?): CuratedIncludeFilter? =
            (b ?: CuratedIncludeFilter()).let { CuratedIncludeFilter(inc(it.include), it.match) }
                .takeUnless { it.isEmpty }

        update { f ->
            when (kind) {
                CuratedFilterKind.GENRES -> f.copy(genres = idBlock(f.genres))
                CuratedFilterKind.KEYWORDS -> f.copy(keywords = idBlock(f.keywords))
                CuratedFilterKind.COMPANIES -> f.copy(companies = idBlock(f.companies))
                CuratedFilterKind.PROVIDERS -> {
                    // A new provider block needs a region; the default is used here and
                    // setProvider overwrites it with the shown region.
                    val base = f.providers ?: CuratedProviderFilter(region = CuratedLookup.defaultRegion)
                    val updated = base.copy(
                        include = inc(base.include),
                        exclude = exc(base.exclude),
                    )
                    // An emptied provider block is dropped even though it carries a region.
                    f.copy(providers = updated.takeUnless { it.isEmpty })
                }
                CuratedFilterKind.CAST -> f.copy(cast = includeBlock(f.cast))
                CuratedFilterKind.CREW -> f.copy(crew = includeBlock(f.crew))
                CuratedFilterKind.NETWORKS -> f.copy(networks = includeBlock(f.networks))
                else -> f
            }
        }
    }

    /** The included and excluded ids behind a kind; cast, crew and networks have no exclude, so
     *  they read as an empty exclude. */
    fun ids(kind: CuratedFilterKind): Pair<List<Int>, List<Int>> {
        val f = current.filter
        return when (kind) {
            CuratedFilterKind.GENRES -> (f.genres?.include ?: emptyList()) to (f.genres?.exclude ?: emptyList())
            CuratedFilterKind.KEYWORDS -> (f.keywords?.include ?: emptyList()) to (f.keywords?.exclude ?: emptyList())
            CuratedFilterKind.COMPANIES -> (f.companies?.include ?: emptyList()) to (f.companies?.exclude ?: emptyList())
            CuratedFilterKind.PROVIDERS -> (f.providers?.include ?: emptyList()) to (f.providers?.exclude ?: emptyList())
            CuratedFilterKind.CAST -> (f.cast?.include ?: emptyList()) to emptyList()
            CuratedFilterKind.CREW -> (f.crew?.include ?: emptyList()) to emptyList()
            CuratedFilterKind.NETWORKS -> (f.networks?.include ?: emptyList()) to emptyList()
            else -> emptyList<Int>() to emptyList()
        }
    }

    fun match(kind: CuratedFilterKind): CuratedMatch {
        val f = current.filter
        return when (kind) {
            // Genres fall back to the tag block's match when only tags are set, since the two
            // share one match.
            CuratedFilterKind.GENRES -> f.genres?.match ?: f.tagGenres?.match
            CuratedFilterKind.KEYWORDS -> f.keywords?.match
            CuratedFilterKind.COMPANIES -> f.companies?.match
            CuratedFilterKind.CAST -> f.cast?.match
            CuratedFilterKind.CREW -> f.crew?.match
            CuratedFilterKind.NETWORKS -> f.networks?.match
            else -> null
        } ?: CuratedMatch.ANY
    }

    /** Changes how the chosen values combine, leaving which values are picked alone. For genres
     *  it applies to the tag genres too. */
    fun setMatch(kind: CuratedFilterKind, match: CuratedMatch) {
        update { f ->
            when (kind) {
                CuratedFilterKind.GENRES -> f.copy(
                    genres = f.genres?.copy(match = match),
                    tagGenres = f.tagGenres?.copy(match = match),
                )
                CuratedFilterKind.KEYWORDS -> f.copy(keywords = f.keywords?.copy(match = match))
                CuratedFilterKind.COMPANIES -> f.copy(companies = f.companies?.copy(match = match))
                CuratedFilterKind.CAST -> f.copy(cast = f.cast?.copy(match = match))
                CuratedFilterKind.CREW -> f.copy(crew = f.crew?.copy(match = match))
                CuratedFilterKind.NETWORKS -> f.copy(networks = f.networks?.copy(match = match))
                else -> f
            }
        }
    }

    // MARK: Providers (region-scoped)

    val providerRegion: String get() = current.filter.providers?.region ?: CuratedLookup.defaultRegion

    /** The region to choose into. It is not always the filter's: a list that does not filter on
     *  providers still needs somewhere to put what is picked. */
    val shownProviderRegion: String
        get() = current.filter.providers?.region ?: current.pendingProviderRegion ?: CuratedLookup.defaultRegion

    /** Picked providers are region-scoped, so changing the region drops the carried picks. */
    fun setProviderRegion(region: String) {
        if (region == shownProviderRegion) return
        // Providers are dropped before the region is staged; with the block gone,
        // shownProviderRegion falls through to the pending region.
        update { it.copy(providers = null) }
        mutable.update { it.copy(pendingProviderRegion = region) }
    }

    fun setProvider(id: Int, choice: Choice) {
        // Read before the pick, so a staged region carries into the block it creates.
        val region = shownProviderRegion
        set(CuratedFilterKind.PROVIDERS, id, choice)
        // When the pick emptied the block, providers is null and this leaves it null.
        update { f ->
            f.copy(providers = f.providers?.copy(region = region))
        }
    }

    /** Like [cycle], but providers can always be excluded. */
    fun cycleProvider(id: Int) {
        val next = when (choice(CuratedFilterKind.PROVIDERS, id)) {
            Choice.NONE -> Choice.INCLUDE
            Choice.INCLUDE -> Choice.EXCLUDE
            Choice.EXCLUDE -> Choice.NONE
        }
        setProvider(id, next)
    }

    // MARK: Certifications

    val certificationCountry: String
        get() = current.filter.certification?.country ?: current.pendingCertificationCountry ?: CuratedLookup.defaultRegion

    /** A ratings scheme belongs to one country, so changing country drops the carried
     *  ratings. Works before one exists, by the same reasoning as [setProviderRegion]. */
    fun setCertificationCountry(country: String) {
        if (country == certificationCountry) return
        // Here the pending country is staged first; certificationCountry still reads the carried
        // block's country until the block is cleared on the next line.
        mutable.update { it.copy(pendingCertificationCountry = country) }
        update { it.copy(certification = null) }
    }

    fun toggleCertification(value: String) {
        // Read outside update, so a staged country carries into the block the first toggle
        // creates.
        val country = certificationCountry
        update { f ->
            val values = f.certification?.values ?: emptyList()
            // Toggle semantics: a value present is removed, one absent is added; an empty result
            // drops the whole block.
            val updated = if (value in values) values - value else values + value
            f.copy(
                certification = if (updated.isEmpty()) null
                else CuratedCertificationFilter(country = country, values = updated)
            )
        }
    }

    // MARK: Release types

    /** Release types are stored as raw values, kept sorted. */
    fun toggleReleaseType(type: CuratedReleaseType) {
        update { f ->
            val selected = f.releaseTypes ?: emptyList()
            val raw = type.rawValue
            val updated = if (raw in selected) selected - raw else selected + raw
            // Sorted so the same set of types always compares equal in dirty tracking, whatever
            // order they were toggled in. Empty becomes null.
            f.copy(releaseTypes = updated.takeIf { it.isNotEmpty() }?.sorted())
        }
    }

    /** Turns the recent-release window on (at the ladder's recent stop) or off. Only the window is
     *  written; a release block left with nothing in it is dropped. */
    fun setReleasedRecent(recent: Boolean) {
        if (recent == releasedRecent) return
        update { f ->
            val r = (f.released ?: CuratedReleased()).copy(
                withinDays = if (recent) CuratedLadder.days[RECENT_DAYS_INDEX] else null,
            )
            // A release block with no from, to or window is dropped, not kept empty, so turning
            // the window off can restore the saved filter exactly.
            f.copy(released = if (r.from == null && r.to == null && r.withinDays == null) null else r)
        }
    }

    /** Takes a pin change made elsewhere as both the current and the saved value, so it does not
     *  read as an unsaved edit. */
    fun adoptPin(pinned: Boolean) {
        mutable.update { it.copy(pinToDiscover = pinned, savedPin = pinned) }
    }

    fun discard() {
        setOpenKind(null)
        // Name, filter and pin go back to what was saved.
        mutable.update { st ->
            st.copy(
                name = st.savedName, filter = st.savedFilter,
                pinToDiscover = st.savedPin, autoRequest = st.savedAutoRequest, errors = emptyMap(),
                // Reopen the rows the saved filter uses.
                shownKinds = st.savedFilter.activeKinds,
            )
        }
        // Immediately, because the discarded filter has no debounce to wait out.
        schedulePreview(immediately = true)
    }

    // MARK: Validation & save

    val trimmedName: String get() = current.name.trim()
    val fullListTitle: String get() = trimmedName.ifEmpty { "Your List" }

    /** Why Save is off, or null when nothing blocks it. */
    val saveHint: String?
        get() = when {
            trimmedName.isEmpty() -> "Name the list"
            // The limit applies after trimming; exactly NAME_LIMIT characters is allowed.
            trimmedName.length > NAME_LIMIT -> "Keep the name under $NAME_LIMIT characters"
            previewIsBlocked -> "Fix the filter marked above"
            else -> null
        }

    /**
     * Clean forms cannot save, even when valid.
     */
    val canSave: Boolean get() = isDirty && saveHint == null && !current.isSaving

    /** Saves the list (or only the pin, when nothing else changed). A refusal lands against the
     *  part of the form it names; any other failure shows on the page. */
    fun save(onSaved: (CuratedList) -> Unit = {}) {
        if (!canSave) return
        // Earlier refusals are cleared before the attempt, so only this save's refusal shows.
        mutable.update { it.copy(errors = emptyMap(), isSaving = true) }
        scope.launch {
            try {
                val id = current.listId
                // A new list, or changed list fields, need a full create or update; otherwise only
                // the pin is written.
                if (id == null || listIsDirty) {
                    val saved = if (id != null) {
                        // A list deleted elsewhere is reported as not found instead of recreated.
                        val list = store.list(id) ?: throw CuratedListException.NotFound()
                        store.update(list, trimmedName, current.filter, autoRequest = current.autoRequest)
                    } else {
                        store.create(trimmedName, current.filter, autoRequest = current.autoRequest)
                    }
                    // Pin by the id the saved list came back with.
                    store.setPinned(saved.id, current.pinToDiscover)
                    mutable.update { st ->
                        st.copy(
                            listId = saved.id,
                            name = saved.name,
                            filter = saved.filter,
                            // Rows whose part of the filter did not survive the save leave the form.
                            shownKinds = st.shownKinds.filter { it.isActive(saved.filter) },
                            autoRequest = saved.requestsNewTitles,
                            savedName = saved.name, savedFilter = saved.filter,
                            savedAutoRequest = saved.requestsNewTitles, savedPin = st.pinToDiscover,
                        )
                    }
                    onSaved(saved)
                } else {
                    // Only the pin changed.
                    store.setPinned(id, current.pinToDiscover)
                    mutable.update { st -> st.copy(savedPin = st.pinToDiscover) }
                    store.list(id)?.let(onSaved)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: CuratedListException.Invalid) {
                // An Invalid refusal is routed to its form target; an absent message becomes an
                // empty string.
                showRefusal(error.message ?: "")
            } catch (error: Exception) {
                mutable.update { it.copy(errors = it.errors + (CuratedEditorTarget.Page to error.localizedDescriptionText())) }
            } finally {
                mutable.update { it.copy(isSaving = false) }
            }
        }
    }

    /** Puts a refusal against the part of the form it names. */
    private fun showRefusal(message: String) {
        // The target is parsed from the message and the message shown in its plain form.
        val target = CuratedEditorTarget.of(message)
        mutable.update { it.copy(errors = it.errors + (target to CuratedEditorTarget.plainMessage(message))) }
        // A row that is off the form has no control for its message to sit under, so it is
        // brought back and opened.
        (target as? CuratedEditorTarget.Filter)?.let { filter ->
            if (filter.kind !in current.shownKinds) {
                mutable.update { it.copy(shownKinds = it.shownKinds + (filter.kind)) }
            }
            // Opened even when already shown, so the refusal sits under a visible control.
            setOpenKind(filter.kind)
        }
    }

    // MARK: Preview loading (debounced)

    /** Cancel-and-supersede, so an older preview cannot land after a newer one. */
    private var previewTask: Job? = null

    private var fullListTask: Job? = null

    fun schedulePreview(immediately: Boolean = false) {
        previewTask?.cancel()
        mutable.update { it.copy(isPreviewLoading = true) }
        // The answer is only kept if the filter is still the one asked about.
        val asked = current.filter
        previewTask = scope.launch {
            if (!immediately) delay(PREVIEW_DELAY_MS)
            try {
                val result = store.preview(asked, full = false)
                // A preview that lands after the filter moved on is dropped, so an older answer
                // never overwrites a newer filter's state; the loading flag stays on for the newer
                // request to clear.
                if (asked != current.filter) return@launch
                mutable.update { it.copy(preview = result, isPreviewLoading = false, previewFailure = null) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure for a filter no longer on the form is dropped too, so it cannot mark
                // the current filter's preview as failed.
                if (asked != current.filter) return@launch
                // A server refusal is shown as a refusal message, not as an inline preview error.
                if (error is CuratedListException.Invalid) {
                    showRefusal(error.message.orEmpty())
                    mutable.update { it.copy(isPreviewLoading = false, previewFailure = null) }
                    return@launch
                }
                mutable.update { it.copy(isPreviewLoading = false, previewFailure = error.localizedDescriptionText()) }
            }
        }
    }

    /** True while a filter or sort refusal stands. */
    val previewIsBlocked: Boolean
        get() = current.errors.keys.any { it is CuratedEditorTarget.Filter || it == CuratedEditorTarget.Sort }

    /** The running search for the open panel, cancelled when a newer one starts. */
    private var searchTask: Job? = null

    fun setSearchText(value: String) {
        // Only an actual change starts a search.
        if (value == current.searchText) return
        mutable.update { it.copy(searchText = value) }
        scheduleSearch()
    }

    /** True while the typed query has not been answered yet, so the field does not claim
     *  "not found" early. */
    val isSearching: Boolean
        get() {
            val kind = current.openKind ?: return false
            if (!kind.isSearched || current.searchText.isBlank()) return false
            // Searching until answeredQuery catches up covers the debounce window, before
            // searchInFlight alone would show the query as unanswered.
            return current.searchInFlight || current.answeredQuery != current.searchText
        }

    /** Debounced search for the open panel; an answer for a query that is no longer typed is
     *  dropped. */
    private fun scheduleSearch() {
        searchTask?.cancel()
        val kind = current.openKind
        // Nothing to search: suggestions and the answered query are cleared so a closed panel or
        // blank field shows no leftovers.
        if (kind == null || !kind.isSearched || current.searchText.isBlank()) {
            mutable.update { it.copy(suggestions = emptyList(), searchInFlight = false, answeredQuery = null, searchFailure = null) }
            return
        }
        mutable.update { it.copy(searchInFlight = true) }
        val asked = current.searchText
        searchTask = scope.launch {
            // The delay sits outside the try, so cancellation during the debounce ends the job
            // before any lookup runs.
            delay(SEARCH_DELAY_MS)
            try {
                val results = lookup.search(kind, asked)
                // A newer query may have been typed during the lookup; its own search will answer,
                // so this result is discarded.
                if (asked != current.searchText) return@launch
                mutable.update { it.copy(suggestions = results, searchInFlight = false, answeredQuery = asked, searchFailure = null) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Same check for failures: a stale error must not set answeredQuery, or the field
                // would claim the current query was answered.
                if (asked != current.searchText) return@launch
                // A failed lookup is not an empty one.
                mutable.update {
                    it.copy(
                        suggestions = emptyList(), searchInFlight = false,
                        answeredQuery = asked, searchFailure = error.localizedDescriptionText(),
                    )
                }
            }
        }
    }

    /** Sets the form up for a staged preview page; does nothing outside one. */
    fun applyPreview(state: CuratedEditorPreviewState) {
        // Only on a staged preview page; NEW leaves the default form.
        if (store.previewPage == null || state == CuratedEditorPreviewState.NEW) return

        // Shows every row the filter uses.
        fun showActive() {
            mutable.update { st ->
                st.copy(shownKinds = st.shownKinds + st.filter.activeKinds.filter { it !in st.shownKinds })
            }
        }

        // Opens the row the preview state names, bringing it onto the form first.
        fun openState() {
            state.openKind?.let { kind ->
                if (kind !in current.shownKinds) {
                    mutable.update { it.copy(shownKinds = it.shownKinds + kind) }
                }
                setOpenKind(kind)
            }
        }

        when (state) {
            CuratedEditorPreviewState.TAGS,
            CuratedEditorPreviewState.SCORES,
            CuratedEditorPreviewState.ROTTENTOMATOES,
            CuratedEditorPreviewState.METACRITIC,
            CuratedEditorPreviewState.ROGEREBERT,
            CuratedEditorPreviewState.RECENT,
            CuratedEditorPreviewState.PASTE,
            -> {
                // setMediaType does nothing unless the list is new and the type differs.
                setMediaType(if (state == CuratedEditorPreviewState.TAGS) CuratedMediaType.TV else CuratedMediaType.MOVIE)
                update { f ->
                    when (state) {
                        CuratedEditorPreviewState.TAGS -> f.copy(
                            genres = CuratedIDFilter(listOf(10765), emptyList(), CuratedMatch.ANY),
                            tagGenres = CuratedTagFilter(listOf("horror"), listOf("anime"), CuratedMatch.ANY),
                        )
                        CuratedEditorPreviewState.SCORES,
                        CuratedEditorPreviewState.ROTTENTOMATOES,
                        CuratedEditorPreviewState.METACRITIC,
                        -> f.copy(externalRatings = CuratedExternalRatings(7.5, 50_000, 85, 70))
                        CuratedEditorPreviewState.ROGEREBERT ->
                            f.copy(externalRatings = CuratedExternalRatings(7.0, null, null, null, 3.0))
                        CuratedEditorPreviewState.RECENT ->
                            f.copy(released = CuratedReleased(from = "2026-06-01", withinDays = 90))
                        else -> f.copy(keywords = CuratedIDFilter(listOf(4565), emptyList(), CuratedMatch.ANY))
                    }
                }
                showActive()
                openState()
                if (state == CuratedEditorPreviewState.PASTE) {
                    setSearchText("superheroes, time travel, zombie's, alien (mcu)")
                }
            }
            CuratedEditorPreviewState.ALLTITLES,
            CuratedEditorPreviewState.ALLGENRES,
            -> {
                setMediaType(CuratedMediaType.ALL)
                if (state == CuratedEditorPreviewState.ALLGENRES) {
                    update { it.copy(genres = CuratedIDFilter(listOf(ANIMATION), emptyList(), CuratedMatch.ANY)) }
                    mutable.update { it.copy(shownKinds = it.shownKinds + CuratedFilterKind.GENRES) }
                    setOpenKind(CuratedFilterKind.GENRES)
                }
            }
            CuratedEditorPreviewState.VOTES -> {
                mutable.update { it.copy(shownKinds = it.shownKinds + CuratedFilterKind.VOTES) }
                setOpenKind(CuratedFilterKind.VOTES)
            }
            CuratedEditorPreviewState.LONGFILTERS,
            CuratedEditorPreviewState.NETWORKS,
            CuratedEditorPreviewState.NETWORKSEARCH,
            -> {
                setMediaType(CuratedMediaType.TV)
                update { f ->
                    f.copy(
                        genres = CuratedIDFilter(
                            listOf(10759),
                            listOf(ANIMATION, 10762, 99, 10764, 10766),
                            CuratedMatch.ANY,
                        ),
                        keywords = CuratedIDFilter(
                            emptyList(),
                            CuratedListDemo.keywords.map { it.id },
                            CuratedMatch.ANY,
                        ),
                        networks = CuratedIncludeFilter(listOf(49), CuratedMatch.ANY),
                    )
                }
                showActive()
                state.openKind?.let(::setOpenKind)
                if (state == CuratedEditorPreviewState.NETWORKSEARCH) {
                    setSearchText("PBS Kids")
                }
            }
            else -> {
                update { f ->
                    val genres = if (state == CuratedEditorPreviewState.GENRES) {
                        CuratedIDFilter(listOf(28, 878, 53), listOf(ANIMATION, 27), CuratedMatch.ANY)
                    } else {
                        CuratedIDFilter(listOf(878, 53), listOf(27), CuratedMatch.ANY)
                    }
                    val keywords = CuratedIDFilter(listOf(4379, 4565), emptyList(), CuratedMatch.ANY)
                    val crew = CuratedIncludeFilter(listOf(525), CuratedMatch.ANY)
                    val range = if (state == CuratedEditorPreviewState.ERROR) {
                        CuratedRatingRange(8.0, 6.0)
                    } else {
                        CuratedRatingRange(7.5, null)
                    }
                    f.copy(
                        sort = CuratedSort.RATING,
                        order = CuratedSortOrder.DESC,
                        genres = genres,
                        keywords = keywords,
                        crew = crew,
                        rating = range,
                        votesMin = 1000,
                    )
                }
                showActive()
                openState()
                if (state == CuratedEditorPreviewState.AUTOCOMPLETE) {
                    setSearchText("Christopher")
                }
                if (state == CuratedEditorPreviewState.ERROR) {
                    showRefusal("rating.min is above rating.max")
                }
            }
        }
    }

    /**
     * Included genres and included tags under ANY are resolved as two queries, whose merged total
     * is only estimated.
     */
    private val hasTwoQueries: Boolean
        get() = current.filter.genres?.include?.isNotEmpty() == true &&
            current.filter.tagGenres?.include?.isNotEmpty() == true &&
            (current.filter.genres?.match ?: CuratedMatch.ANY) == CuratedMatch.ANY

    /** Whether the preview answers the filter now on the form. */
    val previewIsCurrent: Boolean
        get() = current.preview?.let { it.filter == null || it.filter == current.filter } == true

    val previewRowLimit: Int
        get() =
            when (CuratedEditorPreviewState.of(store.previewPage)) {
                CuratedEditorPreviewState.FILLED,
                CuratedEditorPreviewState.FULLLIST,
                CuratedEditorPreviewState.NOARR,
                ->
                    STAGED_ROW_LIMIT
                else -> ROW_LIMIT
            }

    /** True when the list holds more rows than the panel shows. */
    val previewHasMore: Boolean
        get() = current.preview?.let { previewKept(it) > previewRowLimit || it.items.size > previewRowLimit } == true

    val previewResults: List<TMDBSearchResult>
        get() = (current.preview?.items ?: emptyList()).map { it.searchResult }

    val previewRowResults: List<TMDBSearchResult>
        get() = previewResults.take(previewRowLimit)

    /** "Show full list": resolves the current filter with its items. */
    fun loadFullList() {
        fullListTask?.cancel()
        mutable.update { it.copy(fullList = null, isFullListLoading = true, fullListFailure = null) }
        // A resolution that arrives after the filter has moved on is dropped.
        val asked = current.filter
        fullListTask = scope.launch {
            try {
                val result = store.preview(asked, full = true)
                if (asked != current.filter) return@launch
                mutable.update { it.copy(fullList = result, isFullListLoading = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Unlike preview, a failed full list is kept even if the filter moved on; update
                // clears it on the next change only if none arrives.
                mutable.update { it.copy(fullListFailure = error.localizedDescriptionText(), isFullListLoading = false) }
            }
        }
    }

    /** The list's size under the current filter; null for a sample or a preview of an older
     *  filter. */
    val previewListCount: Int?
        get() {
            val p = current.preview ?: return null
            return if (previewIsCurrent && !p.isSample) previewKept(p) else null
        }

    /** How many values the kind includes, tag genres counted with genres. */
    fun includedCount(kind: CuratedFilterKind): Int {
        // Only the include list is read; excludes are never counted.
        val (inc) = ids(kind)
        val tag = if (kind == CuratedFilterKind.GENRES) current.filter.tagGenres?.include?.size ?: 0 else 0
        return inc.size + tag
    }

    val fullListResults: List<TMDBSearchResult>
        get() = (current.fullList?.items ?: emptyList()).map { it.searchResult }

    /** The headline above the preview. */
    val previewHeadline: String?
        get() {
            val p = current.preview ?: return null
            if (p.isSample) {
                return if (p.items.size == 1) "Showing 1 sample title" else "Showing ${p.items.size} sample titles"
            }
            if (!previewIsCurrent) return "Counting matches"
            val kept = previewKept(p)
            if (kept == 0) return "No titles match"
            // With no kept count, the total is exact.
            val matches = p.matches ?: if (p.count == null) p.totalResults else null
            // When the list keeps every match, the headline says all; for example 340 matches with
            // a 500-title list gives "all 340 matches".
            if (matches != null && matches <= kept) {
                return if (matches == 1) "Your list: the 1 match" else "Your list: all ${fmt(matches)} matches"
            }
            p.matches?.let { return "Your list: ${fmt(kept)} of ${fmt(it)} matches" }
            // TMDB counts at most TMDB_COUNT_CAP, so a capped total reads as "more than 20,000".
            if (p.totalCapped) return "Your list: ${fmt(kept)} of more than ${fmt(TMDB_COUNT_CAP)} matches"
            // Hidden or scored-out titles, or two merged queries, make the total an estimate.
            val exact = p.count == null || (p.watchedHidden == 0 && p.scoredOut == 0 && !hasTwoQueries)
            return "Your list: ${fmt(kept)} of ${if (exact) "" else "about "}${fmt(p.totalResults)} matches"
        }

    /** The short count shown beside the list action; null while a refusal blocks the preview. */
    val previewCountShort: String?
        get() {
            val p = current.preview ?: return null
            if (previewIsBlocked) return null
            if (p.isSample) return if (p.items.size == 1) "1 sample" else "${p.items.size} samples"
            if (!previewIsCurrent) return "Counting"
            val n = previewKept(p)
            return if (n == 1) "1 title" else "${fmt(n)} titles"
        }

    /** How the list is picked and what was left out of it. */
    val previewNote: String?
        get() {
            val p = current.preview ?: return null
            if (p.isSample) return "Demo mode shows sample titles. Turn it off to see what these filters match."
            if (!previewIsCurrent) return null
            val kept = previewKept(p)
            // With nothing kept, only the left-out note is shown, if any.
            if (kept <= 0) return leftOutNote(p)
            val f = current.filter
            val sort = "${f.sort.label.lowercase()}, ${f.order.label(f.sort).lowercase()}"
            // Below the list size new matches can still join; at the size, refreshes re-rank and
            // rising titles push the last out.
            val text = if (kept < f.maxItems) {
                "By $sort. New matches join at each refresh, up to the list size of ${fmt(f.maxItems)}."
            } else {
                "The first ${fmt(kept)} by $sort. Each refresh picks them again, so titles that rise push the last ones out."
            }
            return listOfNotNull(text, leftOutNote(p)).joinToString(" ")
        }

    /** The list's kept count, or the matches capped at the list size when there is none. */
    private fun previewKept(p: CuratedPreview): Int = p.count
        ?: minOf(p.totalResults, current.filter.maxItems)

    /** One clause naming what the filters left out, or null when nothing was. */
    private fun leftOutNote(p: CuratedPreview): String? {
        fun titles(n: Int): String = if (n == 1) "1 title" else "${fmt(n)} titles"

        val parts = buildList {
            if (p.watchedHidden > 0) add("${titles(p.watchedHidden)} the household watched")
            if (p.scoredOut > 0) add("${titles(p.scoredOut)} under the score minimums")
        }
        if (parts.isEmpty()) return null
        return "Left out: ${parts.joinToString(", ")}."
    }
}
