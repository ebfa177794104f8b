package ai.zallavel.core.pipeline

import java.util.UUID

private data class ActivityFeedKey(
    val itemId: UUID?,
    val tmdbId: Int?,
    val episodeTag: String?,
)

/** Collapses events to one line per title/episode for the activity feed, keeping first-seen order. */
internal fun List<PipelineEvent>.deduplicatedForActivityFeed(): List<PipelineEvent> {
    val problemStatuses =
        setOf(WatchlistStatus.failed, WatchlistStatus.unmatchable, WatchlistStatus.unavailable)
    val best = mutableMapOf<ActivityFeedKey, PipelineEvent>()
    val order = mutableListOf<ActivityFeedKey>()

    for (event in this) {
        // Events with a watchlist item group by that id alone, so a differing tmdbId on the same
        // item cannot split its row; tmdbId only keys item-less events. An empty tag keys the same
        // as null.
        val key =
            ActivityFeedKey(
                itemId = event.watchlistItemId,
                tmdbId = if (event.watchlistItemId != null) null else event.tmdbId,
                episodeTag = event.episodeTag.takeUnless { it.isNullOrEmpty() },
            )
        val current = best[key]
        if (current == null) {
            best[key] = event
            order.add(key)
            continue
        }

        // When exactly one of the two is a problem, the newer one wins (ties go to the
        // problem), regardless of pipeline ordinal order.
        val incomingIsProblem = event.newStatus in problemStatuses
        val currentIsProblem = current.newStatus in problemStatuses
        if (incomingIsProblem != currentIsProblem) {
            val problem = if (incomingIsProblem) event else current
            val progress = if (incomingIsProblem) current else event
            // A problem at the same timestamp as the progress event it competes with wins;
            // progress must be strictly newer to override it.
            best[key] = if (problem.timestamp >= progress.timestamp) problem else progress
            continue
        }

        // Both or neither are problems: the later pipeline stage wins, with the newer
        // timestamp breaking ties.
        val incomingOrdinal = event.newStatus?.pipelineOrdinal ?: -1
        val currentOrdinal = current.newStatus?.pipelineOrdinal ?: -1
        if (
            incomingOrdinal > currentOrdinal ||
                (incomingOrdinal == currentOrdinal && event.timestamp > current.timestamp)
        ) {
            best[key] = event
        }
    }

    /**
     * Every key in order was stored in best on first sight, so mapNotNull drops nothing; later
     * replacements keep the first-seen position.
     */
    return order.mapNotNull { best[it] }
}

// Activity rows cap at 34 characters.
val ActivityProblemLine.maximumLength: Int
  get() = 34
val ActivityProblemLine.fallback: String
  get() = "Not available yet"
val ActivityProblemLine.willRetry: String
  get() = ", will retry"

/**
 * True while the app is still looking rather than giving up — exactly the lines [short]
 * suffixes [willRetry] on. Matches the suffix rather than recomputing it from the message,
 * so it can never disagree with what [short] actually returned.
 */
fun ActivityProblemLine.isStillSearching(line: String): Boolean = line.endsWith(willRetry)

fun ActivityProblemLine.short(message: String): String {
  val lower = message.lowercase()
  val cause = shortCause(lower)

  // Season-level wording takes priority over [shortCause]'s substring table, since it
  // carries the more accurate count.
  activityFirstMatch("none of the (\\d+) requested episodes", lower)?.let { groups ->
    return seasonCount(0, groups[0].toIntOrNull() ?: 0)
  }
  activityFirstMatch("(\\d+) of the (\\d+) requested episodes", lower)?.let { groups ->
    val missing = groups[0].toIntOrNull()
    val requested = groups[1].toIntOrNull()
    // Reports episodes found, so "2 of the 5 requested episodes" missing becomes "3 of 5 episodes
    // found, will retry".
    if (missing != null && requested != null) return seasonCount(requested - missing, requested)
  }
  // A single-episode request reads as 0 of 1.
  if (lower.contains("the requested episode in"))
    return seasonCount(0, 1)
  // A table entry longer than the row cap falls back to the generic line rather than being cut.
  if (cause != null && cause.length <= maximumLength) {
    return cause
  }
  return fallback
}

/** When the line exceeds [maximumLength], the word "episode(s)" is dropped rather than
 * truncating mid-word. */
fun ActivityProblemLine.seasonCount(found: Int, of: Int): String {
  val named = "$found of $of episode${if (of == 1) "" else "s"} found$willRetry"
  // With the cap at 34, "3 of 10 episodes found, will retry" is exactly 34 and fits; "12 of 14
  // episodes found, will retry" is 35 and becomes "12 of 14 found, will retry".
  return if (named.length <= maximumLength) named else "$found of $of found$willRetry"
}

// Maps known message fragments to a short row line; the first matching fragment wins.
private fun ActivityProblemLine.shortCause(lower: String): String? {
  // Checked before the table so a not-yet-released message is never read as a missing-release one.
  if (ReleaseProblemNotice.isNotOutYet(lower)) return "Not out yet"

  // Order matters: specific fragments such as "no releases were found" must precede the broader
  // "releases were found", and "already in sonarr's queue" is checked before its longer variant
  // with the same result.
  return listOf(
      "no usable audio" to
        if (lower.contains("could not be requested")) "Silent file removed" else "Silent file, replacing",
      "deleted before it could be organized" to "Deleted, request again",
      "destination folder was removed" to "Folder missing",
      "rename failed" to "Rename failed",
      "only ones for other episodes" to "Wrong episodes only",
      "no releases were found" to "Not found yet$willRetry",
      "no indexer returned" to "Not found yet$willRetry",
      "preference" to "No preferred audio yet",
      "dubbed" to "No preferred audio yet",
      "seeder" to "Not enough seeders yet",
      "quality" to "Below quality setting",
      "only as a full season pack" to "Season pack only",
      "rejected before" to "All releases failed",
      "already in sonarr's queue" to "Already queued",
      "already in sonarr's download queue" to "Already queued",
      "could be downloaded" to "No usable release yet",
      "could be picked up" to "No usable release yet",
      "turned all of them down" to "No usable release yet",
      "releases were found" to "No usable release yet",
      "release was found" to "No usable release yet",
    )
    .firstOrNull { (key, _) -> lower.contains(key) }
    ?.second
}

private fun activityFirstMatch(pattern: String, text: String): List<String>? {
  // Compiles the pattern on every call; returns only capture groups, so index 0 is the first
  // group.
  val match = Regex(pattern).find(text) ?: return null
  return match.groupValues.drop(1)
}
