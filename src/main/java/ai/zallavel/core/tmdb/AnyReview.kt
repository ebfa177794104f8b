/*
 * Copies any UnifiedReview into a plain data class through of, so reviews from different sources
 * compare and copy by value, and renders the creation timestamp as a localized medium date.
 */
package ai.zallavel.core.tmdb

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

/**
 * A concrete [UnifiedReview] holding a snapshot of any unified review's
 * fields.
 */
data class AnyReview(
    override val reviewId: String,
    override val reviewAuthor: String,
    override val reviewContent: String,
    override val reviewRating: Double?,
    override val reviewCreatedAt: String?,
    override val reviewAvatarPath: String?,
    override val reviewURL: String?,
) : UnifiedReview {

    /**
     * Alias of reviewId, so callers that need an id property read the same value.
     */
    val id: String get() = reviewId

    /** [reviewCreatedAt] as a localized date string; tolerant: null on bad input. */
    fun formattedDate(locale: Locale = Locale.getDefault(), zone: ZoneId = ZoneId.systemDefault()): String? {
        val raw = reviewCreatedAt ?: return null
        // Only ISO-8601 timestamps that carry an offset parse; one without an offset throws
        // DateTimeParseException, which becomes null here.
        val instant = try {
            OffsetDateTime.parse(raw, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
        } catch (e: DateTimeParseException) {
            return null
        }
        // The instant is moved into zone before formatting, so near midnight the day shown depends
        // on zone.
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale).withZone(zone).format(instant)
    }

    companion object {
        fun of(review: UnifiedReview): AnyReview = AnyReview(
            reviewId = review.reviewId,
            reviewAuthor = review.reviewAuthor,
            reviewContent = review.reviewContent,
            reviewRating = review.reviewRating,
            reviewCreatedAt = review.reviewCreatedAt,
            reviewAvatarPath = review.reviewAvatarPath,
            reviewURL = review.reviewURL,
        )
    }
}
