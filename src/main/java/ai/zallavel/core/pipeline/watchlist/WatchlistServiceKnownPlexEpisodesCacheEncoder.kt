/*
 * Encodes a map of string lists into a single string through the shared codec.
 */
package ai.zallavel.core.pipeline.watchlist

internal class WatchlistServiceKnownPlexEpisodesCacheEncoder(
    private val codec: WatchlistStateCodec
) : (Map<String, List<String>>) -> String {
    override fun invoke(value: Map<String, List<String>>): String {
        return codec.encodeStringListMap(value)
    }
}
