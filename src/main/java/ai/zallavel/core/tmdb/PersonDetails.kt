/*
 * Turns a person JSON object into an immutable PersonDetails value. parse reads the top-level keys
 * with the req and opt helpers. If an external_ids object is present, parse builds a nested
 * PersonExternalIds from it; otherwise externalIds stays null.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * A TMDB person's details, with optional external ids.
 */
data class PersonDetails(
    val id: Int,
    val name: String,
    val biography: String?,
    val birthday: String?,
    val deathday: String?,
    val placeOfBirth: String?,
    val knownForDepartment: String?,
    val profilePath: String?,
    val alsoKnownAs: List<String>?,
    val homepage: String?,
    val externalIds: PersonExternalIds?,
) {
    /**
     * Holds the person's ids on other sites; every field is nullable, so each id can be missing on
     * its own.
     */
    data class PersonExternalIds(
        val imdbId: String?,
        val facebookId: String?,
        val instagramId: String?,
        val twitterId: String?,
        val tiktokId: String?,
        val youtubeId: String?,
    )

    companion object {
        /**
         * Maps snake_case JSON keys to camelCase properties. Only id and name use the req helpers
         * and fill non-null properties; every other field may be null.
         */
        fun parse(json: JSONObject): PersonDetails = PersonDetails(
            id = json.reqInt("id"),
            name = json.reqStr("name"),
            biography = json.optStr("biography"),
            birthday = json.optStr("birthday"),
            deathday = json.optStr("deathday"),
            placeOfBirth = json.optStr("place_of_birth"),
            knownForDepartment = json.optStr("known_for_department"),
            profilePath = json.optStr("profile_path"),
            alsoKnownAs = json.optStrList("also_known_as"),
            homepage = json.optStr("homepage"),
            externalIds = json.optObj("external_ids")?.let { j ->
                PersonExternalIds(
                    imdbId = j.optStr("imdb_id"),
                    facebookId = j.optStr("facebook_id"),
                    instagramId = j.optStr("instagram_id"),
                    twitterId = j.optStr("twitter_id"),
                    tiktokId = j.optStr("tiktok_id"),
                    youtubeId = j.optStr("youtube_id"),
                )
            },
        )
    }
}
