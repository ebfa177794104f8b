package ai.zallavel.core.tmdb

import org.json.JSONObject

/** Callable used as a method reference for TMDBWatchProvider parsing. */
internal class TMDBWatchProviderParseFunction(
    private val companion: TMDBWatchProvider.Companion,
) : (JSONObject) -> TMDBWatchProvider {
    /**
     * Parsing is delegated to the companion given at construction.
     */
    override fun invoke(json: JSONObject): TMDBWatchProvider = companion.parse(json)
}
