/*
 * Invoking this maps one trending JSONObject to a TMDBTrendingResult via the companion's parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class TrendingParser : (JSONObject) -> TMDBTrendingResult by TMDBTrendingResult.Companion::parse
