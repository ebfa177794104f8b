/*
 * Holds one recently viewed title; saved entries are rebuilt with their stored id and view time,
 * while new views get fresh ones.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import java.time.Instant
import java.util.UUID

data class RecentlyViewedItem(
  val id: UUID,
  val tmdbId: Int,
  val title: String,
  val mediaType: MediaType,
  val posterPath: String?,
  val year: Int?,
  var viewedAt: Instant,
) {
  /**
   * Used for a new view: assigns a random UUID and the current instant as the view time.
   */
  constructor(
    tmdbId: Int,
    title: String,
    mediaType: MediaType,
    posterPath: String?,
    year: Int?,
  ) : this(UUID.randomUUID(), tmdbId, title, mediaType, posterPath, year, Instant.now())
}
