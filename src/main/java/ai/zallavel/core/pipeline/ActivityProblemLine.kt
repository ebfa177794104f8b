/*
 * Detects either wording of an already-in-Sonarr's-queue message, ignoring case.
 */
package ai.zallavel.core.pipeline

object ActivityProblemLine {
  fun isAlreadyQueued(message: String): Boolean {
    val lower = message.lowercase()
    return lower.contains("already in sonarr's queue") ||
      lower.contains("already in sonarr's download queue")
  }
}
