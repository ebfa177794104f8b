/*
 * Gathers each library's problems and turns them into a read-only verdict and a message for the
 * user.
 */
package ai.zallavel.core.media.jellyfin

/** The outcome of auditing the libraries of one server. */
data class JellyfinReadOnlyReport(val libraries: List<Library>) {

    data class Library(val name: String, val problems: List<String>)

    /**
     * An empty list is never read-only, so a server with no libraries fails the check.
     */
    val isReadOnly: Boolean
        get() = libraries.isNotEmpty() && libraries.all { it.problems.isEmpty() }

    /** What to tell the user. */
    val summary: String
        get() {
            if (libraries.isEmpty()) return "Jellyfin has no libraries to check"
            val offenders = libraries.filter { it.problems.isNotEmpty() }
            if (offenders.isEmpty()) {
                return "All ${libraries.size} libraries are read-only: Jellyfin writes nothing beside the media"
            }
            // One line per library with problems, e.g. "Movies: SaveLocalMetadata is on;
            // MetadataSavers could not be read".
            return offenders.joinToString("\n") { "${it.name}: ${it.problems.joinToString("; ")}" }
        }
}
