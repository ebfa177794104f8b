package ai.zallavel.core.arr

import org.json.JSONArray
import org.json.JSONObject

/**
 * Audio description releases: the title pattern that recognizes them and the custom format
 * that blocks them at grab time, both built from the same pattern.
 */
object AudioDescriptionRelease {
  /**
   * Separators between words may be space, dot, underscore or hyphen; "dvs" needs word boundaries
   * so it is not matched inside longer words.
   */
  const val pattern =
    "(?i)(?:audio[ ._-]*description|described[ ._-]+video|descriptive[ ._-]+audio|audio[ ._-]+described|\\bdvs\\b)"

  /**
   * Compiled once; the custom format sends the same pattern text, so title checks here and
   * grab-time blocking stay in step.
   */
  private val regex = pattern.toRegex()

  /** True when [title] names the audio description modality. */
  fun isIn(title: String?): Boolean = !title.isNullOrEmpty() && regex.containsMatchIn(title)

  /** Name of the custom format that blocks audio description releases. */
  const val customFormatName = "Orgo: Block Audio Description"

  /**
   * The custom format's specifications — a release title match on [pattern].
   * Built fresh on every read.
   */
  val specifications: JSONArray
    get() =
      JSONArray().put(
        JSONObject()
          .put("name", "Audio Description")
          .put("implementation", "ReleaseTitleSpecification")
          .put("negate", false)
          .put("required", true)
          .put("fields", JSONArray().put(JSONObject().put("name", "value").put("value", pattern))),
      )
}
