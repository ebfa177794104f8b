/*
 * Builds the diagnostic for usable releases that lack the preferred audio, and recognises that
 * same wording to give a plain-language reason.
 */
package ai.zallavel.core.pipeline

object AnimePreferenceWait {
  private val pattern =
    Regex("^(\\d+) of (\\d+) release\\(s\\)(?: for S\\d+(?:E\\d+)?)? are usable, but none are (\\w+)")

  fun diagnostic(usable: Int, total: Int, seasonTag: String, preference: String): String =
    "$usable of $total release(s) for $seasonTag are usable, but none are $preference — waiting for a $preference release"

  fun plainReason(raw: String): String? {
    // Any text that does not start with this wording yields null.
    if (!pattern.containsMatchIn(raw)) return null
    val season = ReleaseCountReason.seasonSuffix(raw)
    return "Copies were found$season, but none match your audio preference yet. It will be picked up automatically when a matching release appears."
  }
}
