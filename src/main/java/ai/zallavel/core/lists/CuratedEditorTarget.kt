/*
 * Turns a server save-error message into two things: the editor spot it concerns and wording a
 * user can read. `of` checks for a name prefix first. It then reads the leading run of letters and
 * underscores as a field name and routes it to Name, Sort or a Filter card, with Page as the
 * fallback. `plainMessage` works on its own: it reads letters, underscores and dots, keeps the
 * part before the first dot as a root, and rewrites known phrasings. The two functions share no
 * state.
 */
package ai.zallavel.core.lists

/// Where a save error points the user: the page, the name, the sort, or a filter card.
sealed interface CuratedEditorTarget {
    data object Name : CuratedEditorTarget
    data class Filter(val kind: CuratedFilterKind) : CuratedEditorTarget
    data object Sort : CuratedEditorTarget
    data object Page : CuratedEditorTarget

    companion object {
        fun of(message: String): CuratedEditorTarget {
            // This check must run before head extraction, because the head of this message is
            // "Give", which would otherwise fall through to Page.
            if (message.startsWith("Give the list a name")) return Name
            // Messages start with the offending field name: extract the leading
            // identifier chars and route there.
            val head = message.takeWhile { it.isLetter() || it == '_' }
            // The head stops at the first dot or space, so "rating.min is above rating.max" gives
            // "rating" and routes to the RATING card. A message starting with a digit or a space
            // yields an empty head and goes to Page.
            return when (head) {
                "providers" -> Filter(CuratedFilterKind.PROVIDERS)
                "networks" -> Filter(CuratedFilterKind.NETWORKS)
                "external_ratings" -> when {
                    // The head here is only "external_ratings", so the subfield is told apart by a
                    // prefix on the whole message. Any other subfield, such as an IMDb one, lands
                    // on the IMDB card.
                    message.startsWith("external_ratings.rt") ->
                        Filter(CuratedFilterKind.ROTTEN_TOMATOES)
                    message.startsWith("external_ratings.metacritic") ->
                        Filter(CuratedFilterKind.METACRITIC)
                    message.startsWith("external_ratings.rogerebert") ->
                        Filter(CuratedFilterKind.ROGER_EBERT)
                    else -> Filter(CuratedFilterKind.IMDB)
                }
                "max_items", "order", "sort" -> Sort
                "genres", "tag_genres" -> Filter(CuratedFilterKind.GENRES)
                "language" -> Filter(CuratedFilterKind.LANGUAGE)
                "origin_country" -> Filter(CuratedFilterKind.ORIGIN_COUNTRY)
                "keywords" -> Filter(CuratedFilterKind.KEYWORDS)
                "companies" -> Filter(CuratedFilterKind.COMPANIES)
                "cast" -> Filter(CuratedFilterKind.CAST)
                "crew" -> Filter(CuratedFilterKind.CREW)
                "release_types" -> Filter(CuratedFilterKind.RELEASE_TYPES)
                "certification" -> Filter(CuratedFilterKind.CERTIFICATION)
                "released" -> Filter(CuratedFilterKind.RELEASED)
                "runtime" -> Filter(CuratedFilterKind.RUNTIME)
                "rating" -> Filter(CuratedFilterKind.RATING)
                "votes_min" -> Filter(CuratedFilterKind.VOTES)
                "hide_watched" -> Filter(CuratedFilterKind.HIDE_WATCHED)
                else -> Page
            }
        }

        /// Plain-English rewrites for known message families; anything unmatched
        /// passes through unchanged.
        fun plainMessage(message: String): String {
            // Dots are kept here, unlike in `of`, so "rating.min is above rating.max" gives field
            // "rating.min" and root "rating".
            val field = message.takeWhile { it.isLetter() || it == '_' || it == '.' }
            val root = field.takeWhile { it != '.' }
            val noun = when (root) {
                "providers" -> "streaming services"
                "networks" -> "networks"
                "companies" -> "studios"
                "cast", "crew" -> "people"
                "genres" -> "genres"
                "keywords" -> "keywords"
                else -> "values"
            }
            // These substring checks run before the exact matches below, so they win. The noun
            // comes from the root: "companies must be a list of at most 50 ids" becomes "Choose up
            // to 50 studios", and an unlisted root gives "values".
            if (message.contains("must be a list of at most 50 ids"))
                return "Choose up to 50 $noun"
            if (message.contains("includes and excludes the same id"))
                return "The same choice can't be both included and excluded"
            if (message.contains("cannot filter shows"))
                return "Some of these filters only work for movies"
            if (message.contains("cannot filter movies"))
                return "Some of these filters only work for shows"
            return when (message) {
                "providers needs a region, such as US" -> "Choose a region for the streaming services"
                "rating.min is above rating.max" -> "The lowest rating must be below the highest"
                "certification needs a country, such as US" -> "Choose a country for the age ratings"
                "released.from is after released.to" -> "The start date must be before the end date"
                "runtime.min is above runtime.max" -> "The shortest runtime must be below the longest"
                else -> {
                    // This is matched by root, so every otherwise-unmatched max_items message gets
                    // the same range text.
                    if (root == "max_items") {
                        "Keep between 1 and 500 titles"
                    } else if (message.startsWith("unknown filter field")) {
                        "This version of ZallaVel sent a filter the server doesn't know. Update the app."
                    } else {
                        message
                    }
                }
            }
        }
    }
}
