package ai.zallavel.core.arr

import java.time.Instant

/** Number of recorded stalls and when the last one was seen. */
data class StallCount(val count: Int, val lastSeen: Instant)
