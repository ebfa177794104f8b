/*
 * Decodes a stored string into a map of string lists through the shared codec.
 */
package ai.zallavel.core.pipeline.watchlist

internal class WatchlistServiceKnownPlexEpisodesCacheDecoder(
    private val codec: WatchlistStateCodec
) : (String) -> Map<String, List<String>> {
    override fun invoke(value: String): Map<String, List<String>> {
        // When the codec returns null, the result is an empty map.
        return codec.decodeStringListMap(value) ?: emptyMap()
    }
}
