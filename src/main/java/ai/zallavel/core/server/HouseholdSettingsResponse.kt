package ai.zallavel.core.server

/** Household-wide settings as returned by the server. */
data class HouseholdSettingsResponse(
    val householdMaxAge: Int,
    val reGrabAllowedForMembers: Boolean,
    val dailyHighlightHour: Int,
    val dailyHighlightMinute: Int,
    val highlightUpdatedAt: Double,
)
