/*
 * Binds PlexWatchHistoryService.nowSeconds to a receiver as a no-argument function returning
 * Double; invoke casts the receiver back before calling.
 */
package ai.zallavel.core.media.plex

import kotlin.jvm.internal.FunctionReferenceImpl

private class NowSecondsReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        PlexWatchHistoryService::class.java,
        "nowSeconds",
        "nowSeconds()D",
        0,
    ),
    () -> Double {
    override fun invoke(): Double {
        return (receiver as PlexWatchHistoryService).nowSeconds()
    }
}
