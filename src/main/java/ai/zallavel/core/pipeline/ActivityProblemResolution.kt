package ai.zallavel.core.pipeline

import java.util.UUID

/**
 * Decides whether an error event has since been answered by newer `organized` events for the
 * same title: the exact episode for an episode tag, or at least the requested number of
 * episodes for a season tag.
 */
object ActivityProblemResolution {
  fun isAnswered(problem: PipelineEvent, events: List<PipelineEvent>): Boolean {
    val tag = problem.episodeTag
    if (problem.type != EventType.error) return false
    if (tag.isNullOrEmpty()) return false

    val later =
      events.filter {
        it.newStatus == WatchlistStatus.organized &&
          it.timestamp > problem.timestamp &&
          sameTitle(it, problem)
      }

    // Tags are checked strictly: "S01E02" needs that exact tag later, "S01" counts distinct later
    // tags starting "S01E"; any other form is never answered.
    if (episodeTagPattern.containsMatchIn(tag)) {
      return later.any { it.episodeTag == tag }
    }
    if (!seasonTagPattern.containsMatchIn(tag)) return false

    // A season problem whose message gives no readable count stays unanswered.
    val requested = requestedCount(problem.message) ?: return false
    val arrived = later.mapNotNull { it.episodeTag }.filter { it.startsWith("$tag" + "E") }.toSet()
    // Duplicates of one episode count once, so 3 requested needs 3 different episodes organized
    // after the problem.
    return arrived.size >= requested
  }

  private val episodeTagPattern = Regex("^S\\d{2}E\\d{2}$")
  private val seasonTagPattern = Regex("^S\\d{2}$")

  fun requestedCount(message: String?): Int? {
    val text = message ?: return null
    val lower = text.lowercase()
    // Single-episode wording counts as one so season problems about one episode resolve on its
    // arrival.
    if (lower.contains("the requested episode in")) return 1
    val match = requestedPattern.find(lower) ?: return null
    return match.groupValues[1].toIntOrNull()
  }

  // Anchored on "requested episodes" so the count right before it is captured.
  private val requestedPattern = Regex("(\\d+) requested episodes")

  private fun sameTitle(a: PipelineEvent, b: PipelineEvent): Boolean {
    val ai = a.watchlistItemId
    val bi = b.watchlistItemId
    // Matching item ids or matching tmdbIds each suffice; two null ids never match.
    if (ai != null && bi != null && ai == bi) return true
    val at = a.tmdbId
    val bt = b.tmdbId
    if (at != null && bt != null && at == bt) return true
    return false
  }
}
