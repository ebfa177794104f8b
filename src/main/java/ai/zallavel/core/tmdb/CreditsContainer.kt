/*
 * Builds cast and crew lists from a JSON object's cast and crew keys, handing each key to the
 * matching member type's parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class CreditsContainer(
    val cast: List<CastMember>,
    val crew: List<CrewMember>,
) {
    companion object {
        fun parse(json: JSONObject) = CreditsContainer(
            reqList(json, "cast", CastMember.Companion::parse),
            reqList(json, "crew", CrewMember.Companion::parse),
        )
    }
}
