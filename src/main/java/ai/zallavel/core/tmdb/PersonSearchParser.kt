package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Parses one entry of a person search result into [TMDBPersonResult].
 */
private class PersonSearchParser : (JSONObject) -> TMDBPersonResult by TMDBPersonResult.Companion::parse
