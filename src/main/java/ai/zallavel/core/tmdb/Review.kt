/*
 * Models a review read from a JSONObject and exposes it through the UnifiedReview interface. The
 * companion parse builds the instance by mapping snake_case JSON keys onto fields. The override
 * getters then return those fields, mostly one to one, but take author and rating from the nested
 * AuthorDetails when it is present.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

data class Review(
    val id: String,
    val author: String,
    val content: String,
    val url: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val authorDetails: AuthorDetails?,
) : UnifiedReview {

    val rating: Double? get() = authorDetails?.rating

    override val reviewId: String get() = id
    /**
     * Prefers the nested username and falls back to the top-level author when authorDetails or its
     * username is null, so a review with no details still has an author.
     */
    override val reviewAuthor: String get() = authorDetails?.username ?: author
    override val reviewContent: String get() = content
    override val reviewRating: Double? get() = rating
    override val reviewCreatedAt: String? get() = createdAt
    override val reviewAvatarPath: String? get() = authorDetails?.avatarPath
    override val reviewURL: String? get() = url

    data class AuthorDetails(
        val name: String?,
        val username: String?,
        val avatarPath: String?,
        val rating: Double?,
    )

    companion object {
        fun parse(json: JSONObject): Review = Review(
            id = reqStr(json, "id"),
            author = reqStr(json, "author"),
            content = reqStr(json, "content"),
            url = optStr(json, "url"),
            createdAt = optStr(json, "created_at"),
            updatedAt = optStr(json, "updated_at"),
            authorDetails = optObj(json, "author_details")?.let {
                // Runs only when optObj returns a non-null object; otherwise authorDetails stays
                // null, and rating and reviewAvatarPath become null too.
                AuthorDetails(
                    name = optStr(it, "name"),
                    username = optStr(it, "username"),
                    avatarPath = optStr(it, "avatar_path"),
                    rating = optDbl(it, "rating"),
                )
            },
        )
    }
}
