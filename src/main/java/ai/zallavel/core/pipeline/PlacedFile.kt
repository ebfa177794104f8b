package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import java.time.Instant
import java.util.UUID

/**
 * A file placed into the library, tracked with how many cycles it has waited,
 * the cause noted for it and how often it was found absent.
 */
data class PlacedFile(
    var itemId: UUID,
    var mediaType: MediaType,
    var path: String,
    var placedAt: Instant,
    var cyclesWaited: Int = 0,
    var notedCause: PlacedFileCause? = null,
    var rematchedKey: String? = null,
    var absentCycles: Int = 0,
)
