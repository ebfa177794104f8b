/*
 * Lists three popular-title categories; each raw string doubles as its display name, maps to an
 * icon name, and is looked up by exact match.
 */
package ai.zallavel.core.pipeline

/** Categories of popular titles. */
enum class PopularCategory(val rawValue: String) {
    streaming("Streaming"),
    onTV("On TV"),
    inTheaters("In Theaters");

    val displayName: String get() = rawValue

    val icon: String get() = when (this) {
        streaming -> "play.tv.fill"
        onTV -> "tv.fill"
        inTheaters -> "film.fill"
    }

    companion object {
        /**
         * Null or any unlisted string, including different capitalization, yields null.
         */
        fun fromRaw(raw: String?): PopularCategory? = entries.firstOrNull { it.rawValue == raw }
    }
}
