package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Parses one entry of a multi search result by deferring to [TMDBMultiSearchResult]'s companion `parse`.
 */
private class MultiSearchParser : (JSONObject) -> TMDBMultiSearchResult by TMDBMultiSearchResult.Companion::parse
