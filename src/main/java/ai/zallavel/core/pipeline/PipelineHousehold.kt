package ai.zallavel.core.pipeline

import ai.zallavel.core.media.MediaHousehold
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The household-awareness surface the activity view and notifications consume, layered on
 * [MediaHousehold] with the member namespace and lifecycle controls.
 */
interface PipelineHousehold : MediaHousehold {
    val isHouseholdMember: Boolean

    /** The userIds whose watchlist items this device fetches. */
    val watchlistQueryUserIds: Set<String>

    val householdUserIds: Set<String>

    /**
     * A StateFlow always holds a value, so new collectors get the current name at once.
     */
    val friendlyNameFlow: StateFlow<String>

    val deviceId: String

    fun discoverMembers(items: List<WatchlistItem>)

    /** Raw member id → friendly label (nullable). */
    fun knownName(userId: String?): String?

    /** Display-safe friendly name for a label/chip. */
    fun displayName(userId: String?): String

    /** Name that is safe to write to logs. */
    fun logName(userId: String?): String

    /** The household members. */
    val householdMembers: List<HouseholdMemberRef>

    /** True when there are members besides this one. */
    val hasOtherMembers: Boolean get() = householdMembers.size > 1

    /** Refreshes the household invites. */
    suspend fun refreshInvites(force: Boolean = false)

    /**
     * Signals carry no payload; collectors re-read the state they need.
     */
    val changes: Flow<Unit>

    /** Signals that the household member naming changed. */
    val householdMembersDidChange: Flow<Unit>
}
