package ai.zallavel.core.rename

import kotlinx.coroutines.CoroutineScope
import java.io.File

class RenameProcessingService(
    scope: CoroutineScope,
) {
    /**
     * Pairs a file stem with the replacement chosen for it.
     */
    data class RenamePair(val stem: String, val replacement: FileReplace)

    class PlexConfiguration(val plexUrl: String, val plexToken: String)

    /**
     * Per-file state that travels through one rename step: the file, its token substitutions, the
     * chosen replacement, and whether it plays.
     */
    private class ProcessingContext(
        val file: File,
        val tokenReplacements: Map<String, String>,
        val replacement: FileReplace,
        val isPlayable: Boolean,
        val operationTime: String,
    )

    // Where a replacement comes from: a Radarr movie, a Sonarr episode, or nowhere (with a reason).
    private sealed class ReplacementRoute {
        class Movie(
            val tmdbId: Int,
            val connection: CoordinatorRadarrConnection,
        ) : ReplacementRoute()

        class Episode(
            val sonarrId: Int,
            val season: Int,
            val episode: Int,
            val connection: CoordinatorSonarrConnection,
        ) : ReplacementRoute()

        /**
         * The reason is carried along so a file that cannot be routed can still be reported.
         */
        class Unavailable(
            val reason: String,
        ) : ReplacementRoute()
    }

    // How an unplayable file was removed, with a user-facing description of the removal.
    private sealed class UnplayableRemoval {
        data object Trashed : UnplayableRemoval()
        data class SetAside(
            val url: File,
        ) : UnplayableRemoval()

        /**
         * The getter exhausts the sealed subclasses, so adding a removal kind fails to compile
         * until it gets a description here.
         */
        val userDescription: String
            get() =
                when (this) {
                    Trashed -> "moved to the trash"
                    is SetAside -> "set aside"
                }
    }
}
