package ai.zallavel.core.media.plex

import java.util.UUID

/**
 * Pure policy helpers for the episode tag ledger: a map from an item key and its
 * mirrored tmdb key to the set of episode tags recorded for them.
 */
object PlexEpisodeLedger {

    /** The item's UUID string, always uppercase. */
    fun itemKey(itemId: UUID): String = itemId.toString().uppercase()

    /** The mirrored entry keyed by tmdbId. */
    fun tmdbKey(tmdbId: Int): String = "tmdb-$tmdbId"

    /** Union of the tags under both keys. */
    fun known(ledger: Map<String, Set<String>>, itemKey: String, tmdbKey: String): Set<String> =
        (ledger[itemKey] ?: emptySet()) + (ledger[tmdbKey] ?: emptySet())

    /** Adds the tags under both keys; no-op on empty. */
    fun record(tags: Set<String>, ledger: MutableMap<String, Set<String>>, itemKey: String, tmdbKey: String) {
        if (tags.isEmpty()) return
        // Writes a new set each time instead of mutating it, so sets already handed out are not
        // changed.
        ledger[itemKey] = (ledger[itemKey] ?: emptySet()) + tags
        ledger[tmdbKey] = (ledger[tmdbKey] ?: emptySet()) + tags
    }

    /** Removes the tags under existing keys; dropping the last tag leaves the (empty) KEY. */
    fun forget(tags: Set<String>, ledger: MutableMap<String, Set<String>>, itemKey: String, tmdbKey: String) {
        if (tags.isEmpty()) return
        // Missing keys are not created, so forgetting from an absent entry adds nothing to the
        // ledger.
        ledger[itemKey]?.let { ledger[itemKey] = it - tags }
        ledger[tmdbKey]?.let { ledger[tmdbKey] = it - tags }
    }

    /** Both keys get the same set, not a union. */
    fun replace(tags: Set<String>, ledger: MutableMap<String, Set<String>>, itemKey: String, tmdbKey: String) {
        // Both keys share one set instance; an empty set leaves both keys present with no tags.
        ledger[itemKey] = tags
        ledger[tmdbKey] = tags
    }

    /** True when the ledger knows [tag] and no replacement was requested. */
    fun isReplacementImport(known: Set<String>, tag: String, replacementRequested: Boolean): Boolean =
        tag in known && !replacementRequested
}
