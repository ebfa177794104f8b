package ai.zallavel.core.arr

import java.time.Duration
import java.time.Instant
import java.util.Locale

/**
 * The rediscovery ledger: one entry per identity a cycle removed, so a rediscovered download can be recognised by
 * identity rather than title.
 *
 * Pure: this object only normalizes the client's identity and manages the record. Entries expire after [retention].
 */
object StallLedger {

    val retention: Duration = Duration.ofDays(30)

    /**
     * Only spaces and tabs are trimmed, and lowercasing uses the root locale so ids compare the
     * same on every device; an empty result counts as no id.
     */
    fun normalized(downloadId: String?): String? = downloadId?.trim(' ', '\t')?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    /**
     * The cycle's ledger identity: the client's download id when it supplied one, otherwise an `item:` pair of the item
     * key and the token set of the row's title. With no item key or no title tokens there is nothing to recognise a
     * return by, so the result is `null`.
     */
    fun identity(downloadId: String?, itemKey: String, title: String): String? = normalized(downloadId) ?: run {
        // Any run of characters that are neither letters nor digits splits tokens, so "Show.Name -
        // S01" becomes "show name s01"; word order is kept.
        val tokens = title.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.joinToString(" ")
        // The "item:" prefix keeps this form apart from client download ids in the same ledger.
        if (itemKey.isEmpty() || tokens.isEmpty()) null else "item:${itemKey.lowercase(Locale.ROOT)}|$tokens"
    }

    fun contains(ledger: Map<String, Instant>, downloadId: String?, now: Instant = Instant.now()): Boolean {
        val key = normalized(downloadId) ?: return false
        val removedAt = ledger[key] ?: return false
        // An entry exactly retention old no longer counts; pruned uses the same strict bound, so
        // the two agree.
        return Duration.between(removedAt, now) < retention
    }

    /** Record one removal: a blank or missing download id is nothing to recognise later, so it is no entry at all. */
    fun recording(ledger: Map<String, Instant>, downloadId: String?, now: Instant = Instant.now()): Map<String, Instant> {
        val key = normalized(downloadId) ?: return ledger
        // Recording the same id again replaces its time, restarting its 30-day retention.
        return ledger + (key to now)
    }

    fun pruned(ledger: Map<String, Instant>, now: Instant = Instant.now()): Map<String, Instant> =
        ledger.filterValues { Duration.between(it, now) < retention }

    /**
     * How a request seen again earns its wording: the same transfer coming back ([REDISCOVERED_IN_CLIENT]) or a fresh
     * acquisition ([REGRABBED]).
     */
    enum class Rediscovery { REDISCOVERED_IN_CLIENT, REGRABBED }

    /**
     * No downloaded data held means the item was fetched anew rather than the old transfer
     * returning.
     */
    fun rediscovery(holdsNoDownloadedData: Boolean): Rediscovery =
        if (holdsNoDownloadedData) Rediscovery.REGRABBED else Rediscovery.REDISCOVERED_IN_CLIENT
}
