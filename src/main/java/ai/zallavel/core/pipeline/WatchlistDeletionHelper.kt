package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import java.util.UUID

/**
 * Duplicate-add detection and cascade-delete helpers.
 *
 * The logic is pure Kotlin and can be tested without Android dependencies.
 *
 * A duplicate is judged by (tmdbId, mediaType, addedByUserId) — title-only duplicates
 * are NOT checked here; and deletion is user-scoped by default, with a household-wide
 * cascade reserved for the household owner.
 */
object WatchlistDeletionHelper {

    /**
     * Returns true if [tmdbId]+[mediaType] already exists in [items]
     * on behalf of [addedBy].
     *
     * Matches on (tmdbId, mediaType, addedByUserId). The duplicate scope is the caller
     * themselves — two household members each adding the same movie is fine.
     * A non-positive tmdbId is never a duplicate.
     */
    fun alreadyOnList(
        tmdbId: Int,
        mediaType: MediaType,
        addedBy: String,
        items: List<WatchlistItem>,
    ): Boolean {
        // A tmdbId of zero or below always returns false, so such items can be added repeatedly.
        if (tmdbId <= 0) return false
        return items.any {
            // An item with a null addedByUserId never matches, because addedBy is non-null.
            it.tmdbId == tmdbId &&
                it.mediaType == mediaType &&
                it.addedByUserId == addedBy
        }
    }

    /**
     * Returns IDs that should be soft-deleted when [item] is deleted, scoped by ownership:
     *  - Owner cascade: when [isHouseholdOwner] is true, remove the item PLUS every household
     *    item sharing its (tmdbId, mediaType) — matched on tmdbId+mediaType alone, NOT filtered by
     *    `addedByUserId` (the household owner may clean up records added by any member).
     *  - Default: otherwise remove the item PLUS any other item with the same (tmdbId, mediaType)
     *    that is also owned by the item's own `addedByUserId`. An item on another member's list is
     *    left untouched. A non-positive tmdbId matches no other items, so only the item is removed.
     */
    fun idsToRemove(
        item: WatchlistItem,
        items: List<WatchlistItem>,
        isHouseholdOwner: Boolean,
    ): List<UUID> {
        // An owner deleting an item with a non-positive tmdbId falls through to the same-user
        // path, which returns only the item's id.
        if (isHouseholdOwner && item.tmdbId > 0) {
            // Household owner cascade: item + every other item sharing tmdbId+mediaType,
            // regardless of who added it.
            return buildList {
                // The item's id always comes first, even when the item is not in items.
                add(item.id)
                addAll(
                    items.filter {
                        // The item itself is excluded here so its id appears only once.
                        it.id != item.id &&
                            it.tmdbId == item.tmdbId &&
                            it.mediaType == item.mediaType
                    }.map { it.id },
                )
            }
        }
        // Default: dupes owned by the same user. findDuplicateIds already scopes by addedByUserId.
        return findDuplicateIds(item, items)
    }

    /**
     * Returns IDs of records that should be cascade-deleted alongside [item].
     *
     * Duplicates are matched on (tmdbId, mediaType, addedByUserId) — i.e. only SAME-user
     * duplicates are swept up, so deleting one's own copy does not remove another member's
     * independent add of the same movie. A non-positive tmdbId matches no other items.
     */
    fun findDuplicateIds(
        item: WatchlistItem,
        items: List<WatchlistItem>,
    ): List<UUID> {
        // Only the item's own id is returned, so no other records are swept up.
        if (item.tmdbId <= 0) return listOf(item.id)
        return buildList {
            add(item.id)
            // Example: deleting X (tmdbId 5, movie, user u) also returns Y (5, movie, u) but not Z
            // (5, movie, v). Two null owners count as the same user.
            addAll(items.filter {
                it.id != item.id &&
                    it.tmdbId == item.tmdbId &&
                    it.mediaType == item.mediaType &&
                    it.addedByUserId == item.addedByUserId
            }.map { it.id })
        }
    }
}
