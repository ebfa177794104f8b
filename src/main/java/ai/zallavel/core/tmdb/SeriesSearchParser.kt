package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Parses one entry of a series search result into [TMDBTVSearchResult].
 */
private class SeriesSearchParser : (JSONObject) -> TMDBTVSearchResult by TMDBTVSearchResult.Companion::parse
