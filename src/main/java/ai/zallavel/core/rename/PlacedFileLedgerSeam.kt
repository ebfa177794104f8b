package ai.zallavel.core.rename

import java.util.UUID

/**
 * The ledger stores the path string as it is passed in.
 */
interface PlacedFileLedgerSeam {
    /** Records that [path] was placed for the item [itemId] of [mediaType]. */
    fun record(itemId: UUID, mediaType: MediaType, path: String)
}
