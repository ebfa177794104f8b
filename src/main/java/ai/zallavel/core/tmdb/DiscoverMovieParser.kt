/*
 * Invoking this maps one discover JSONObject to a TMDBMovie via the companion's parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class DiscoverMovieParser : (JSONObject) -> TMDBMovie by TMDBMovie.Companion::parse
