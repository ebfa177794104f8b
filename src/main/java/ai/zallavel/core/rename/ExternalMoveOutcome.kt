package ai.zallavel.core.rename

import java.io.File

/**
 * Where a file ended up after a move, judged from what is on disk.
 */
sealed class ExternalMoveOutcome {

    /** The file was found at [url]. */
    data class Landed(val url: File) : ExternalMoveOutcome()

    /** The source is gone and no fresh file standing for it was found. */
    data object Vanished : ExternalMoveOutcome()

    /** The source file is still where it was. */
    data object SourceStillPresent : ExternalMoveOutcome()

    companion object {
        /**
         * How many seconds after its last modification a found file still counts as the
         * one that was moved.
         */
        const val importFreshnessWindow = 10.0 * 60.0

        /**
         * Classifies the move from [originalURL] to [destinationURL]. When [season] and
         * [episode] are both known, the destination folder is searched for a fresh video
         * with that episode tag.
         */
        fun classify(originalURL: File, destinationURL: File, season: Int?, episode: Int?): ExternalMoveOutcome {
            // A source still on disk wins even when the destination also exists.
            if (originalURL.exists()) return SourceStillPresent
            if (destinationURL.exists()) return Landed(destinationURL)

            val dir = destinationURL.absoluteFile.parentFile
            // Dot-files and hidden files are skipped so they never count as the lone video or an
            // episode match.
            val siblings = dir?.listFiles()?.filter { !it.name.startsWith(".") && !it.isHidden } ?: emptyList()
            val videos = siblings.filter { VideoRules.isVideoFile(it.name) }

            if (season != null && episode != null) {
                // Only the first video with the tag is checked for freshness; a stale first match
                // gives Vanished even if a later one is fresh.
                val match = videos.firstOrNull { matchesEpisode(it.name, season, episode) }
                return if (match != null && wasWrittenRecently(match)) {
                    Landed(match)
                } else {
                    Vanished
                }
            }
            // Without an episode to look for, a lone fresh video in the folder is taken
            // as the moved file.
            if (videos.size == 1 && wasWrittenRecently(videos[0])) {
                return Landed(videos[0])
            }
            return Vanished
        }

        /**
         * True when the file was modified less than [importFreshnessWindow] seconds ago.
         * An unknown modification time counts as not recent.
         */
        fun wasWrittenRecently(url: File): Boolean {
            val modified = url.lastModified()
            // File.lastModified returns 0 when the time cannot be read or the file is gone.
            if (modified == 0L) return false
            // A file modified 9 minutes ago has an age of 540 seconds, under the 600-second
            // window.
            val age = (System.currentTimeMillis() - modified) / 1000.0
            return age < importFreshnessWindow
        }

        /**
         * Whether the name carries an "SxxEyy" or "NxM" tag for this season and episode,
         * not embedded in a longer number or word.
         */
        fun matchesEpisode(filename: String, season: Int, episode: Int): Boolean {
            val name = filename.lowercase()
            // For season 1, episode 7, "S01E07", "s1.e07" and "1x07" match, but "S01E070" and
            // "11x07" do not.
            return Regex("(?<![a-z0-9])s0*$season[ ._]?e0*$episode(?![0-9])").containsMatchIn(name) ||
                Regex("(?<![0-9])0*${season}x0*$episode(?![0-9])").containsMatchIn(name)
        }
    }
}
