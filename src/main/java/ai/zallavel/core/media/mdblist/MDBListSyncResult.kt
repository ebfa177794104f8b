/*
 * Collects counts of added, skipped and total movies and shows, plus error messages, and derives
 * totals and a one-line summary from them. The counters are mutable, so a sync can update one
 * instance in place.
 */
package ai.zallavel.core.media.mdblist

data class MDBListSyncResult(
    var moviesAdded: Int = 0,
    var showsAdded: Int = 0,
    var moviesSkipped: Int = 0,
    var showsSkipped: Int = 0,
    var totalMovies: Int = 0,
    var totalShows: Int = 0,
    val errors: MutableList<String> = mutableListOf(),
) {
    val totalAdded: Int get() = moviesAdded + showsAdded
    val totalSkipped: Int get() = moviesSkipped + showsSkipped
    val totalItems: Int get() = totalMovies + totalShows
    val hasErrors: Boolean get() = errors.isNotEmpty()

    val summary: String
        get() {
            // Only nonzero counts become parts, with plural words chosen by count; e.g. 1 movie
            // added, 2 movies and 1 show skipped and no errors give "1 movie added to Radarr · 3
            // already in library".
            val parts = mutableListOf<String>()
            if (moviesAdded > 0) {
                parts.add("$moviesAdded movie${if (moviesAdded == 1) "" else "s"} added to Radarr")
            }
            if (showsAdded > 0) {
                parts.add("$showsAdded show${if (showsAdded == 1) "" else "s"} added to Sonarr")
            }
            if (totalSkipped > 0) {
                parts.add("$totalSkipped already in library")
            }
            if (hasErrors) {
                parts.add("${errors.size} error${if (errors.size == 1) "" else "s"}")
            }
            // Parts are joined with a middle dot, and an empty list yields "No changes".
            return if (parts.isEmpty()) "No changes" else parts.joinToString(" \u00B7 ")
        }
}
