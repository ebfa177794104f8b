/*
 * Builds template requests for a language model: each builder pairs a fixed template name with a
 * map of named variables, and Request.toJSON turns that pair into a { template, variables }
 * object. The builders pass their arguments through unchecked, except dailyHighlight, which trims
 * each title list to HIGHLIGHT_PER_KIND and clamps othersCount at zero. Variable keys are
 * snake_case even where the Kotlin parameters are camelCase.
 */
package ai.zallavel.core.rename

import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed builders for template-based LLM requests. Each method names
 * the template to run and fills its variable slots.
 */
object OpenAIPromptFactory {
  /** Single LLM request shape — `{ template, variables }`. */
  class Request(val template: String, val variables: Map<String, Any?>) {
    /**
     * Produces a new JSONObject on each call, copying the variables map entry by entry into a
     * nested object so that null and list values can be handled apart from the rest.
     */
    fun toJSON(): JSONObject =
      JSONObject().apply {
        put("template", template)
        put(
          "variables",
          JSONObject().apply {
            for ((k, v) in variables) {
              when (v) {
                // Null is stored as JSONObject.NULL because org.json's put with a null value
                // removes the key, so a null genre still appears as an explicit JSON null.
                null -> put(k, JSONObject.NULL)
                is List<*> -> {
                  // Lists such as filenames, candidates or candidate_ids are wrapped in a
                  // JSONArray so they serialize as JSON arrays.
                  put(k, JSONArray(v))
                }
                else -> {
                  // Strings and numbers from the builders, such as query or others_count, are put
                  // in unchanged.
                  put(k, v)
                }
              }
            }
          },
        )
      }
  }

  // ---------------------------------------------------------------
  // Classify / normalize (batch)
  // ---------------------------------------------------------------

  fun classifyNormalize(filenames: List<String>): Request = Request("classify_normalize", mapOf("filenames" to filenames))

  // ---------------------------------------------------------------
  // Legacy single-file parsing.
  // ---------------------------------------------------------------

  fun legacyParse(filename: String): Request = Request("legacy_parse", mapOf("filename" to filename))

  // ---------------------------------------------------------------
  // Movie enrichment.
  // ---------------------------------------------------------------

  fun movieEnrichment(query: String): Request = Request("movie_enrichment", mapOf("query" to query))

  // ---------------------------------------------------------------
  // Acronym expansion.
  // ---------------------------------------------------------------

  fun acronymExpansion(
    title: String,
    filename: String,
  ): Request = Request("acronym_expansion", mapOf("title" to title, "filename" to filename))

  // ---------------------------------------------------------------
  // Title correction.
  // ---------------------------------------------------------------

  fun titleCorrection(
    query: String,
    filename: String,
    mediaType: String,
  ): Request =
    Request(
      "title_correction",
      mapOf("query" to query, "filename" to filename, "media_type" to mediaType),
    )

  // ---------------------------------------------------------------
  // Tie breaker.
  // ---------------------------------------------------------------

  fun tieBreaker(
    filename: String,
    parsedTitle: String,
    candidates: List<String>,
    candidateIDs: List<Int>,
  ): Request =
    Request(
      "tie_breaker",
      mapOf(
        "filename" to filename,
        "parsed_title" to parsedTitle,
        "candidates" to candidates,
        "candidate_ids" to candidateIDs,
      ),
    )

  // ---------------------------------------------------------------
  // Daily highlight.
  // ---------------------------------------------------------------

  /** Cap on how many titles we send PER media kind. */
  const val HIGHLIGHT_PER_KIND = 8

  /**
   * With 10 movies and 3 series, only the first 8 movies and all 3 series are sent; an othersCount
   * of -2 becomes 0.
   */
  fun dailyHighlight(
    movies: List<String>,
    series: List<String>,
    genre: String?,
    othersCount: Int,
    serverName: String,
  ): Request =
    Request(
      "daily_highlight",
      mapOf(
        "movies" to movies.take(HIGHLIGHT_PER_KIND),
        "series" to series.take(HIGHLIGHT_PER_KIND),
        "genre" to genre,
        "others_count" to max(0, othersCount),
        "server_name" to serverName,
      ),
    )
}
