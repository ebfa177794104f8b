/*
 * Turns a parsed-media JSON object into a typed value; title, type and isSpecial are non-null,
 * while year, season, episode, episodeTitle and resolution are read as optional and may be null.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.rename.StrictJSON.optionalString
import ai.zallavel.core.rename.StrictJSON.requireBool
import ai.zallavel.core.rename.StrictJSON.requireString
import org.json.JSONObject

data class OpenAIParsedInfo(
  val title: String,
  val year: String?,
  val type: String,
  val season: String?,
  val episode: String?,
  val episodeTitle: String?,
  val isSpecial: Boolean,
  val resolution: String?,
) {
  companion object {
    /**
     * Builds the value field by field straight from json, with no fallback here if a StrictJSON
     * helper fails.
     */
    fun parse(json: JSONObject): OpenAIParsedInfo =
      OpenAIParsedInfo(
        title = requireString(json, "title"),
        year = json.optionalString("year"),
        type = requireString(json, "type"),
        season = json.optionalString("season"),
        episode = json.optionalString("episode"),
        episodeTitle = json.optionalString("episodeTitle"),
        isSpecial = requireBool(json, "isSpecial"),
        resolution = json.optionalString("resolution"),
      )
  }
}
