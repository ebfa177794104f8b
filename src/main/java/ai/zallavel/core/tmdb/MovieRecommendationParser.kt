/*
 * Invoking this maps one recommendation JSONObject to a TMDBMovie via the companion's parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class MovieRecommendationParser : (JSONObject) -> TMDBMovie by TMDBMovie.Companion::parse
