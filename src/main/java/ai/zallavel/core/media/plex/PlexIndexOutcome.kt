package ai.zallavel.core.media.plex

/**
 * Outcome of a Plex index run.
 */
enum class PlexIndexOutcome {
    /** Library data pulled and indexed. */
    INDEXED,

    /** A library exists but Plex has not finished indexing it yet. */
    NOT_READY,

    /** Plex has no configured library. */
    NO_LIBRARIES,

    /** The server could not be reached. */
    UNREACHABLE,
}
