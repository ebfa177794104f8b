/*
 * Invoking this maps one JSONObject to a TMDBCountry through the companion's parse function.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class CountryParser : (JSONObject) -> TMDBCountry by TMDBCountry.Companion::parse
