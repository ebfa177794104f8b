package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Parses one entry of a company search result into [TMDBCompany].
 */
private class CompanySearchParser : (JSONObject) -> TMDBCompany by TMDBCompany.Companion::parse
