package ai.zallavel.core.arr

/**
 * One release candidate as the checks see it — the fields a rule needs and nothing more.
 *
 * @property title the release title the indexer published.
 * @property size declared release size in bytes.
 * @property seeders torrent swarm depth; null when not reported.
 * @property customFormatScore total of the arr's custom format score matches.
 * @property rejected true when the arr itself would refuse this release.
 * @property rejectionReasons the arr's reasons for the rejection.
 * @property languageNames the release's detected language names.
 * @property qualityName the arr's quality name for the release.
 * @property guid the indexer's identity for this release.
 * @property indexerId the arr's id for the indexer.
 * @property indexer the indexer by name; null when the payload carried none.
 * @property minimumSizeFloorBytes the minimum size floor for the release, in bytes.
 */
interface ArrRelease {
  val title: String?
  val size: Long?
  val seeders: Int?
  val customFormatScore: Int?
  val rejected: Boolean
  /**
   * An empty list is the natural value when nothing was rejected, so callers need no null check.
   */
  val rejectionReasons: List<String>
  val languageNames: List<String>
  val qualityName: String?
  val guid: String?
  val indexerId: Int?
  val indexer: String?
  val minimumSizeFloorBytes: Long
}
