/*
 * Invoking this maps one now-playing JSONObject to a TMDBMovie via the companion's parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class NowPlayingMovieParser : (JSONObject) -> TMDBMovie by TMDBMovie.Companion::parse
