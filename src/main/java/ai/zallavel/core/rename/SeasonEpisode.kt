package ai.zallavel.core.rename

/** A season **and episode** number. */
data class SeasonEpisode(val season: Int, val episode: Int)
