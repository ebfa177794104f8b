package ai.zallavel.core.net

/**
 * The signed-in user's plan as `GET v1/entitlement` answers it. [source] says where the plan
 * comes from ("none" and "expired" mean no paid plan stands behind it).
 */
data class Entitlement(
    val tier: Tier,
    val source: String,
    val includedMemberSeats: Int,
    val purchasedMemberSeats: Int,
    val householdOwnerName: String?,
    val purchaseUiAllowed: Boolean,
    val expiresAt: String?,
    val billingPeriod: String?,
) {
    /** The seats the household may fill: those the plan includes plus those bought. */
    val totalMemberSeats: Int get() = includedMemberSeats + purchasedMemberSeats
}
