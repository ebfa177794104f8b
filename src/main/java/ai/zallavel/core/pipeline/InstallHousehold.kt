package ai.zallavel.core.pipeline

import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The household as this install knows it ([PipelineHousehold]): who the user is and who owns the
 * household come from [InstallIdentity] (kept current by sign-in and the token's household
 * claims); member names are learnt from the items they added and from the owner's invites.
 */
class InstallHousehold(
    private val identity: InstallIdentity,
    private val clientInfo: ClientInfo,
    /** Reads the owner's invites; null where no household actions are available. */
    private val actions: HouseholdActions? = null,
    friendlyName: String,
) : PipelineHousehold {
    /**
     * Guards names, itemCounts and lastHouseholdIds. It is held only for map work, never across an
     * emit or a suspension.
     */
    private val lock = Any()
    private val names = LinkedHashMap<String, String>()
    private val itemCounts = HashMap<String, Int>()
    /** The ids whose items are fetched, as last seen; a change is what [changes] signals. */
    private var lastHouseholdIds: Set<String>

    private val _friendlyName = MutableStateFlow(friendlyName)
    override val friendlyNameFlow: StateFlow<String> = _friendlyName.asStateFlow()

    /**
     * One buffered slot lets tryEmit succeed from plain code. While a signal is already pending, a
     * further one is dropped. Both carry Unit, so nothing is lost. There is no replay, so a late
     * subscriber sees no past change.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val changes: Flow<Unit> = _changes.asSharedFlow()

    private val _membersDidChange = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * lastHouseholdIds has no initialiser, so it must be set here. householdUserIds is a getter
     * over identity and needs no field set first.
     */
    init {
        lastHouseholdIds = householdUserIds
    }

    override val householdMembersDidChange: Flow<Unit> = _membersDidChange.asSharedFlow()

    override val userId: String get() = identity.currentUserId
    override val ownerUserId: String? get() = identity.householdOwnerId
    override val isHouseholdOwner: Boolean get() = identity.ownsHousehold
    override val clientId: String get() = clientInfo.clientId
    override val deviceId: String get() = clientInfo.deviceId

    /** A member of a household someone else owns. */
    override val isHouseholdMember: Boolean get() = !identity.ownsHousehold

    /**
     * The order is self, then owner, then the token's ids, and the set drops repeats. For example,
     * user a with owner b and ids [b, c] gives {a, b, c}.
     */
    override val householdUserIds: Set<String>
        get() = (listOf(userId) + listOfNotNull(ownerUserId) + identity.householdIds).toCollection(LinkedHashSet())

    override val watchlistQueryUserIds: Set<String> get() = householdUserIds

    init {
        lastHouseholdIds = householdUserIds
    }

    override val householdMembers: List<HouseholdMemberRef>
        get() = synchronized(lock) {
            // A member with no items on the list shows a count of 0.
            householdUserIds.map { id -> HouseholdMemberRef(id, chipLabel(id), itemCounts[id] ?: 0) }
        }

    /** Learns names and item counts from the items' adders; tells listeners when a member is new. */
    override fun discoverMembers(items: List<WatchlistItem>) {
        var learnt = false
        synchronized(lock) {
            // Counts are rebuilt from this list alone, so a member whose items are all gone drops
            // back to 0.
            itemCounts.clear()
            for (item in items) {
                val adder = item.addedByUserId ?: continue
                // Counted even when the item carries no display name.
                itemCounts[adder] = (itemCounts[adder] ?: 0) + 1
                val name = item.addedByDisplayName?.takeIf { it.isNotBlank() } ?: continue
                // The user's own name is never stored here; knownName answers it from the friendly
                // name.
                if (names[adder] != name && adder != userId) {
                    names[adder] = name
                    learnt = true
                }
            }
        }
        // Emitted outside the lock so a collector reacting at once cannot block on it.
        if (learnt) _membersDidChange.tryEmit(Unit)
        noteHouseholdIds()
    }

    override fun knownName(userId: String?): String? {
        if (userId == null) return null
        if (userId == this.userId) return _friendlyName.value
        return synchronized(lock) { names[userId] }
    }

    override fun displayName(userId: String?): String = knownName(userId) ?: "Household member"

    /** Only a short prefix of the id, so logs never carry names or whole ids. */
    override fun logName(userId: String?): String = userId?.take(8) ?: "unknown"

    /** Names the members after their invites (owner only); signals a change of the household. */
    override suspend fun refreshInvites(force: Boolean) {
        val actions = actions
        // Non-owners read no invites but still fall through to noteHouseholdIds.
        if (actions != null && isHouseholdOwner) {
            try {
                var learnt = false
                for (invite in actions.ownerInvites()) {
                    val member = invite.redeemedBy ?: continue
                    synchronized(lock) {
                        if (invite.assignedName.isNotBlank() && names[member] != invite.assignedName) {
                            names[member] = invite.assignedName
                            learnt = true
                        }
                    }
                }
                if (learnt) _membersDidChange.tryEmit(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.debug("Household invites not refreshed: ${e.message}")
            }
        }
        noteHouseholdIds()
    }

    /** Joining or leaving shows up as other household ids; whose items are fetched changes then. */
    private fun noteHouseholdIds() {
        val current = householdUserIds
        // Compares and replaces in one locked step, so two callers cannot both signal the same
        // change.
        val changed = synchronized(lock) {
            (current != lastHouseholdIds).also { lastHouseholdIds = current }
        }
        if (changed) _changes.tryEmit(Unit)
    }

    /**
     * Reads names without locking; its one caller, householdMembers, already holds the lock.
     */
    private fun chipLabel(id: String): String = if (id == userId) "You" else names[id] ?: "Member"
}
