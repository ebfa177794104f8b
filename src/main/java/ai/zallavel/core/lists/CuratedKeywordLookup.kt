/*
 * Parses a keyword lookup from JSON: a term, an optional matched keyword and option keywords, each
 * built by Keyword.parse.
 */
package ai.zallavel.core.lists

import org.json.JSONObject

/** Result of a keyword lookup for a search term. */
data class CuratedKeywordLookup(
    val term: String,
    /** The matched keyword, or null. */
    val match: Keyword?,
    val options: List<Keyword>,
) {
    data class Keyword(val id: Int, val name: String) {
        companion object { fun parse(o: JSONObject): Keyword? {
            // When the id is null the whole keyword is null, so it drops out of options and match
            // stays null.
            val id = o.intOrNull("id") ?: return null
            // A null name becomes an empty string.
            return Keyword(id = id, name = o.str("name").orEmpty())
        } }
    }

    companion object {
        fun parse(o: JSONObject): CuratedKeywordLookup = CuratedKeywordLookup(
            term = o.str("term").orEmpty(),
            match = o.objOrNull("match")?.let(Keyword::parse),
            options = o.optJSONArray("options")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Keyword::parse) }
            }.orEmpty(),
        )
    }
}
