/*
 * Holds a curated list's filter rules as an immutable value that is edited only through copies and
 * converted to and from the backend's JSON. settingExternal, removing and switching each return a
 * new filter, and removing and switching hand the clearing of each concept to CuratedFilterKind.
 * toJson always writes the media type, sort, order, max items and hide-watched flag, and writes
 * the other fields only when they are set. parse reads the same keys back: it requires a media
 * type and fills in defaults for sort, order and max items.
 */
package ai.zallavel.core.lists

import org.json.JSONArray
import org.json.JSONObject

/**
 * The rule set a curated list stores and resolves to items.
 *
 * Serialised with [toJson] and read back with [parse]; sub-filters that are null are left out of
 * the JSON.
 */
data class CuratedListFilter(
    val mediaType: CuratedMediaType,
    val sort: CuratedSort = CuratedSort.POPULARITY,
    val order: CuratedSortOrder = CuratedSortOrder.DESC,
    val maxItems: Int = DEFAULT_MAX_ITEMS,
    val genres: CuratedIDFilter? = null,
    val keywords: CuratedIDFilter? = null,
    val companies: CuratedIDFilter? = null,
    val cast: CuratedIncludeFilter? = null,
    val crew: CuratedIncludeFilter? = null,
    val networks: CuratedIncludeFilter? = null,
    val providers: CuratedProviderFilter? = null,
    val language: String? = null,
    val originCountry: String? = null,
    val certification: CuratedCertificationFilter? = null,
    val runtime: CuratedRuntimeRange? = null,
    val released: CuratedReleased? = null,
    val rating: CuratedRatingRange? = null,
    val votesMin: Int? = null,
    val releaseTypes: List<Int>? = null,
    val hideWatched: Boolean = false,
    val tagGenres: CuratedTagFilter? = null,
    val externalRatings: CuratedExternalRatings? = null,
) {
    /** Apply a change to the external-ratings sub-filter, normalising to null when it empties out. */
    fun settingExternal(change: (CuratedExternalRatings) -> CuratedExternalRatings): CuratedListFilter {
        // The change always receives a non-null value, an empty CuratedExternalRatings when none
        // is set, so callers need no null handling.
        val ratings = change(externalRatings ?: CuratedExternalRatings())
        // Storing null instead of an empty value means toJson leaves out the "external_ratings"
        // key entirely.
        return copy(externalRatings = if (ratings.isEmpty) null else ratings)
    }

    /** The concepts currently in use, in [CuratedFilterKind.entries] order. */
    val activeKinds: List<CuratedFilterKind>
        get() = CuratedFilterKind.entries.filter { it.isActive(this) }

    /** The filter with one concept cleared; the others are kept. */
    fun removing(kind: CuratedFilterKind): CuratedListFilter = kind.clear(this)

    /** Re-target to [media], clearing concepts the new media type can't filter. */
    fun switching(media: CuratedMediaType): CuratedListFilter {
        // The media type is replaced first, so each clear below works on a filter that already
        // carries the new type.
        var result = copy(mediaType = media)
        // Every kind is checked in enum order; only those that don't allow the new media are
        // cleared.
        for (kind in CuratedFilterKind.entries) {
            if (!kind.allows(media)) result = kind.clear(result)
        }
        // Fall back to the default sort when the new media type doesn't offer the current one.
        if (!CuratedSort.allowed(media).contains(result.sort)) {
            // Order is reset together with sort, so an old ASC order isn't carried onto
            // POPULARITY.
            result = result.copy(sort = CuratedSort.POPULARITY, order = CuratedSort.POPULARITY.defaultOrder)
        }
        return result
    }

    /** Serialise to the backend body: null sub-filters are omitted. */
    fun toJson(): JSONObject = JSONObject().apply {
        // These four keys and hide_watched are written unconditionally, so a serialised filter
        // always carries the media_type that parse requires.
        put("media_type", mediaType.rawValue)
        put("sort", sort.rawValue)
        put("order", order.rawValue)
        put("max_items", maxItems)
        genres?.let { put("genres", it.toJson()) }
        keywords?.let { put("keywords", it.toJson()) }
        companies?.let { put("companies", it.toJson()) }
        cast?.let { put("cast", it.toJson()) }
        crew?.let { put("crew", it.toJson()) }
        networks?.let { put("networks", it.toJson()) }
        providers?.let { put("providers", it.toJson()) }
        language?.let { put("language", it) }
        originCountry?.let { put("origin_country", it) }
        certification?.let { put("certification", it.toJson()) }
        runtime?.let { put("runtime", it.toJson()) }
        released?.let { put("released", it.toJson()) }
        rating?.let { put("rating", it.toJson()) }
        votesMin?.let { put("votes_min", it) }
        // An empty list is still written as [], which differs from null, where the key is left
        // out.
        releaseTypes?.let { put("release_types", JSONArray(it)) }
        put("hide_watched", hideWatched)
        tagGenres?.let { put("tag_genres", it.toJson()) }
        externalRatings?.let { put("external_ratings", it.toJson()) }
    }

    companion object {
        const val MAX_ITEMS_CEILING = 500
        const val DEFAULT_MAX_ITEMS = 100
        const val PREVIEW_ITEM_LIMIT = 40

        fun parse(o: JSONObject): CuratedListFilter {
            // A missing or unrecognised media_type throws IllegalArgumentException, with the key
            // name as its message.
            val type = CuratedMediaType.fromRaw(o.str("media_type"))
                ?: throw IllegalArgumentException("media_type")
            // An absent sort falls back to POPULARITY, but a sort that is present and unrecognised
            // throws instead of defaulting.
            val sort = o.str("sort")?.let {
                CuratedSort.fromRaw(it) ?: throw IllegalArgumentException("sort")
            } ?: CuratedSort.POPULARITY
            // An order that is absent or unknown takes the chosen sort's defaultOrder; for
            // example, a stored sort with no order key gets that sort's default. release_types
            // that is absent or JSON null becomes null, so a stored [] comes back as an empty list
            // and round-trips.
            return CuratedListFilter(
                mediaType = type,
                sort = sort,
                order = CuratedSortOrder.fromRaw(o.str("order")) ?: sort.defaultOrder,
                maxItems = o.intOrNull("max_items") ?: DEFAULT_MAX_ITEMS,
                genres = o.objOrNull("genres")?.let(CuratedIDFilter::parse),
                keywords = o.objOrNull("keywords")?.let(CuratedIDFilter::parse),
                companies = o.objOrNull("companies")?.let(CuratedIDFilter::parse),
                cast = o.objOrNull("cast")?.let(CuratedIncludeFilter::parse),
                crew = o.objOrNull("crew")?.let(CuratedIncludeFilter::parse),
                networks = o.objOrNull("networks")?.let(CuratedIncludeFilter::parse),
                providers = o.objOrNull("providers")?.let(CuratedProviderFilter::parse),
                language = o.str("language"),
                originCountry = o.str("origin_country"),
                certification = o.objOrNull("certification")?.let(CuratedCertificationFilter::parse),
                runtime = o.objOrNull("runtime")?.let(CuratedRuntimeRange::parse),
                released = o.objOrNull("released")?.let(CuratedReleased::parse),
                rating = o.objOrNull("rating")?.let(CuratedRatingRange::parse),
                votesMin = o.intOrNull("votes_min")?.takeIf { it > 50 },
                releaseTypes = if (!o.has("release_types") || o.isNull("release_types")) null
                    else o.ints("release_types"),
                hideWatched = o.optBoolean("hide_watched", false),
                tagGenres = o.objOrNull("tag_genres")?.let(CuratedTagFilter::parse),
                externalRatings = o.objOrNull("external_ratings")?.let(CuratedExternalRatings::parse),
            )
        }
    }
}
