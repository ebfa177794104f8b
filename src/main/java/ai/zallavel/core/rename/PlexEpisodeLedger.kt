package ai.zallavel.core.rename

internal object PlexEpisodeLedger {

    // True when the tag is already among the known entries and no replacement
    // was requested for this import.
    fun isReplacementImport(
        known: Set<String>,
        tag: String,
        replacementRequested: Boolean,
    ): Boolean {
        // An explicit replacement request always wins, even for a tag already known.
        return tag in known && !replacementRequested
    }
}
