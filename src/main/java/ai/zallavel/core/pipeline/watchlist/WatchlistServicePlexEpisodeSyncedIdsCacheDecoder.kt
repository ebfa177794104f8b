/*
 * Decodes a stored string into a list of strings through the shared codec.
 */
package ai.zallavel.core.pipeline.watchlist

internal class WatchlistServicePlexEpisodeSyncedIdsCacheDecoder(
    private val codec: WatchlistStateCodec
) : (String) -> List<String> {
    override fun invoke(value: String): List<String> {
        // When the codec returns null, the result is an empty list.
        return codec.decodeStringList(value) ?: emptyList()
    }
}
