package ai.zallavel.core.tmdb

// ── Reviews ──────────────────────────────────────────────

/** Common view of a review, regardless of API source. */
interface UnifiedReview {
    /**
     * Members are prefixed with review so an implementing class can keep its own id, author and
     * content fields.
     */
    val reviewId: String
    val reviewAuthor: String
    val reviewContent: String
    /**
     * Null when the source gives no rating.
     */
    val reviewRating: Double?
    val reviewCreatedAt: String?
    val reviewAvatarPath: String?
    val reviewURL: String?
}
