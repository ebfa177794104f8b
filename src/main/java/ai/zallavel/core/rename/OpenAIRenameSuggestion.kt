/*
 * Holds one rename proposal with its TMDB id, new filename and confidence.
 */
package ai.zallavel.core.rename

data class OpenAIRenameSuggestion(
  val mediaType: String,
  val tmdbId: Int,
  val title: String,
  val year: String,
  val suggestedFilename: String,
  val confidence: Double,
  val notes: String?,
)
