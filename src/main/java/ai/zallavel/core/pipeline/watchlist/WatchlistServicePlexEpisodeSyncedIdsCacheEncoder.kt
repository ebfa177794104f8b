/*
 * Encodes a list of strings into a single string through the shared codec.
 */
package ai.zallavel.core.pipeline.watchlist

internal class WatchlistServicePlexEpisodeSyncedIdsCacheEncoder(
    private val codec: WatchlistStateCodec
) : (List<String>) -> String {
    override fun invoke(value: List<String>): String {
        return codec.encodeStringList(value)
    }
}
