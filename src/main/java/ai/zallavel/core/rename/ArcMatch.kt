package ai.zallavel.core.rename

/**
 * A matched arc: its season number, matched length and match type.
 */
internal class ArcMatch(
    val seasonNumber: Int,
    val length: Int,
    val matchType: String,
)
