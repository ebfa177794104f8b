/*
 * Invoking this maps one JSONObject to a TMDBLanguage through the companion's parse function.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class LanguageParser : (JSONObject) -> TMDBLanguage by TMDBLanguage.Companion::parse
