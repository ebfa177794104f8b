package ai.zallavel.core.pipeline

/**
 * Classification of a placed file that Plex does not show.
 */
enum class PlacedFileCause(val rawValue: String) {
    fileGone("fileGone"),
    outsidePlexRoots("outsidePlexRoots"),
    plexUnreachable("plexUnreachable"),
    plexMismatched("plexMismatched"),
    ghostQueueRow("ghostQueueRow"),
    noPlexItem("noPlexItem");

    companion object {
        /**
         * A null or unknown raw value yields null rather than throwing.
         */
        fun fromRaw(raw: String?): PlacedFileCause? = entries.firstOrNull { it.rawValue == raw }
    }
}
