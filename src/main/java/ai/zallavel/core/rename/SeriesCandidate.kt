package ai.zallavel.core.rename

/** A series candidate: its id, name and first air date. */
data class SeriesCandidate(
    val id: Int,
    val name: String,
    val firstAirDate: String?,
)
