/*
 * Invoking this maps one recommendation JSONObject to a TMDBTVSearchResult via the companion's
 * parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class TvRecommendationParser : (JSONObject) -> TMDBTVSearchResult by TMDBTVSearchResult.Companion::parse
