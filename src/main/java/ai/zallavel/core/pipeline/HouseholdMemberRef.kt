package ai.zallavel.core.pipeline

/**
 * A selectable household member.
 */
data class HouseholdMemberRef(
    val userId: String,
    val chipLabel: String,
    val itemCount: Int,
)
