/*
 * Invoking this maps one discover JSONObject to a TMDBTVSearchResult via the companion's parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class DiscoverTvParser : (JSONObject) -> TMDBTVSearchResult by TMDBTVSearchResult.Companion::parse
