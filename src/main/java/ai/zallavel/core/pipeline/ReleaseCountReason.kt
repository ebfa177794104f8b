package ai.zallavel.core.pipeline

object ReleaseCountReason {

  /** No indexer returned anything -- the title has not been found yet. */
  fun noIndexerResult(seasonTag: String?): String {
    // With no season tag the text still starts with the prefix isNoIndexerResult looks for.
    val tag = seasonTag ?: "this title"
    return "No indexer returned a release for $tag"
  }

  fun sonarrQualityFilter(total: Int, passed: Int, seasonTag: String): String =
    "Sonarr evaluated $total release(s) for $seasonTag, $passed passed the quality filter"

  fun radarrQualityFilter(total: Int): String =
    "Radarr found $total release(s), none passed the quality filter"

  fun radarrNoneUsable(total: Int, breakdown: String): String =
    "Radarr found $total release(s), none usable — $breakdown"

  /** Plain English for a stored reason, or null when it matches none of the known formats. */
  fun plainReason(raw: String): String? {
    val season = seasonSuffix(raw)
    // Order matters: a noIndexerResult text is checked first, so it never reads as a quality
    // failure.
    return when {
      isNoIndexerResult(raw) -> "No copies have been found$season yet. Searching again automatically."
      isQualityFilter(raw) -> "Copies were found$season, but none meet your quality settings yet. Searching again automatically."
      // No season suffix here, since radarrNoneUsable never names a season.
      isNoneUsable(raw) -> "Copies were found, but none are usable yet. Searching again automatically."
      else -> null
    }
  }

  /** " for season 2" when the reason names one, so a season-scoped search reads as scoped. */
  fun seasonSuffix(raw: String): String {
    val match = seasonPattern.find(raw)
    val season = match?.groupValues?.getOrNull(1)?.toIntOrNull()
    return if (season != null) " for season $season" else ""
  }

  fun isNoIndexerResult(raw: String): Boolean =
    raw.startsWith("No indexer returned a release")

  fun isQualityFilter(raw: String): Boolean =
    zeroPassed.containsMatchIn(raw) || raw.endsWith("none passed the quality filter")

  fun isNoneUsable(raw: String): Boolean =
    raw.startsWith("Radarr found") && raw.contains("none usable")

  /** True when [stored] is null, blank, or one of the search-failure formats above. */
  fun supersededBySearchFailure(stored: String?): Boolean {
    // Null and whitespace-only values both count as empty and are treated as superseded.
    val raw = stored?.trim() ?: ""
    if (raw.isEmpty()) return true
    return isNoIndexerResult(raw) || isQualityFilter(raw) ||
      isNoneUsable(raw)
  }

  /**
   * True when [stored] carries no information a current measurement has not already given:
   * a search failure as in [supersededBySearchFailure], or the last-search timeout.
   */
  fun supersededByFreshMeasurement(stored: String?): Boolean {
    if (supersededBySearchFailure(stored)) return true
    // Only this exact text counts; trimming lets surrounding whitespace still match.
    return stored?.trim() == "The last search timed out"
  }

  /**
   * Matches "for S2" or "for S02E05" and captures the season, so "S02" becomes season 2.
   */
  private val seasonPattern = Regex("""\bfor S(\d+)(?:E\d+)?\b""")
  /**
   * Anchored at the end, so "10 passed" or a zero in the middle does not count as none passing.
   */
  private val zeroPassed = Regex(""", 0 passed the quality filter$""")
}
