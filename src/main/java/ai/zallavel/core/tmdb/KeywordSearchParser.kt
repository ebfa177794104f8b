package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Parses one entry of a keyword search result into [TMDBKeyword].
 */
private class KeywordSearchParser : (JSONObject) -> TMDBKeyword by TMDBKeyword.Companion::parse
