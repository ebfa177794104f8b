package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Parses one entry of a movie search result into [TMDBMovie].
 */
private class MovieSearchParser : (JSONObject) -> TMDBMovie by TMDBMovie.Companion::parse
