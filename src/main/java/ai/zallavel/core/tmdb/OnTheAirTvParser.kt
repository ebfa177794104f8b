/*
 * Invoking this maps one on-the-air JSONObject to a TMDBTVSearchResult via the companion's parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class OnTheAirTvParser : (JSONObject) -> TMDBTVSearchResult by TMDBTVSearchResult.Companion::parse
