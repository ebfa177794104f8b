package ai.zallavel.core.lists

import org.json.JSONObject

/** What can be filtered, as the server reports it. @property tagGenres Per `rawValue`
 *  (`"all"`/`"movie"`/`"tv"` — a media type may be missing, hence [tagGenres] rather than indexing). */
data class CuratedCatalogue(
    val tagGenres: Map<String, List<CuratedTagGenre>>,
    val externalRatings: Boolean,
) {
    /**
     * A media type the server did not report yields an empty list rather than null.
     */
    fun tagGenres(media: CuratedMediaType): List<CuratedTagGenre> = tagGenres[media.rawValue].orEmpty()

    companion object {
        /** No capability payload: nothing is offered. */
        val NONE: CuratedCatalogue = CuratedCatalogue(emptyMap(), false)

        /** A fixed sample catalogue with external ratings enabled. */
        val DEMO: CuratedCatalogue = CuratedCatalogue(
            tagGenres =
                mapOf(
                    "movie" to "anime/biography/children/film_noir/holiday/musical/superhero".split('/').map { CuratedTagGenre(it) },
                    "tv" to "anime/biography/holiday/horror/romance/superhero".split('/').map { CuratedTagGenre(it) },
                    "all" to "anime/biography/children/film_noir/holiday/musical/superhero".split('/').map { CuratedTagGenre(it) },
                ),
            externalRatings = true,
        )

        fun parse(o: JSONObject): CuratedCatalogue {
            // A missing or non-object "tag_genres" gives an empty map; each server key stays, even
            // when its array is absent, which maps to an empty list.
            val tags =
                o.objOrNull("tag_genres")?.let { t ->
                    t.keys().asSequence().associateWith { key ->
                        t.optJSONArray(key)?.let { a ->
                            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                        }.orEmpty().mapNotNull { g ->
                            val slug = g.str("slug") ?: return@mapNotNull null
                            // Entries without a slug are dropped; a missing label falls back to
                            // one derived from the slug.
                            CuratedTagGenre(slug, g.str("label") ?: CuratedTagGenre.label(slug))
                        }
                    }
                }.orEmpty()
            // A missing "external_ratings" reads as false.
            return CuratedCatalogue(tags, o.optBoolean("external_ratings", false))
        }
    }
}
