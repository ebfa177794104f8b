package ai.zallavel.core.identity

import java.util.UUID

/**
 * Owns this device's identity in the household ledger.
 *
 * The current ID is the account ID when signed in, otherwise the canonical ID adopted when joining
 * a household, otherwise a random install ID minted on first run.
 *
 * Adopting a canonical ID can remember the previous ID as a pending migration, to be handled later
 * and then forgotten. All changes are committed synchronously.
 */
class InstallIdentity(
    private val prefs: KeyValueStore,
) {
    /** The random ID minted on first run, always available. */
    val installUserId: String
        get() {
            // Minted lazily and committed before returning, so every later read sees the same ID
            // until signOut replaces it.
            prefs.getString(KEY_INSTALL_USER_ID, null)?.let { return it }
            val fresh = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALL_USER_ID, fresh).commit()
            return fresh
        }

    /**
     * The recorded household owner, or null when none is recorded, the record is blank, or the
     * owner is the current user.
     */
    val householdOwnerId: String?
        get() {
            val owner = prefs.getString(KEY_HOUSEHOLD_OWNER, null)
            // Blank counts as no owner, so a recorded null reads the same as no record here; only
            // householdOwnerKnown tells them apart.
            return owner?.takeIf { it.isNotBlank() }?.takeIf { it != currentUserId }
        }

    /** True when no other user is recorded as the household owner. */
    val ownsHousehold: Boolean get() = householdOwnerId == null

    /** True once an owner record exists at all, even a blank one. See [householdOwnerId]. */
    val householdOwnerKnown: Boolean get() = prefs.getString(KEY_HOUSEHOLD_OWNER, null) != null

    /** The account ID, else the adopted ID, else the install ID. */
    val currentUserId: String
        get() = accountId ?: adoptedUserId ?: installUserId

    /** The account ID when signed in. */
    val accountId: String?
        get() = prefs.getString(KEY_ACCOUNT_ID, null)

    /** The shared ledger id this install has adopted, or null until it has joined one. */
    val adoptedUserId: String?
        get() = prefs.getString(KEY_ADOPTED_USER_ID, null)

    /** Household member IDs, stored comma-separated. */
    val householdIds: List<String>
        get() = prefs.getString(KEY_HOUSEHOLD_IDS, null)
            ?.split(',')
            ?.filter { it.isNotBlank() }
            .orEmpty()

    /** True when an ID has been adopted or the household lists a member other than the current user. */
    fun isLinkedToHousehold(): Boolean = adoptedUserId != null || householdIds.any { it != currentUserId }

    /** Old user IDs still waiting to be migrated into the current identity. */
    fun pendingMigrations(): Set<String> = prefs.getStringSet(KEY_PENDING_MIGRATIONS, null)?.toSet().orEmpty()

    /** Records the household owner; null is stored as blank. Skips the write when nothing changes. */
    fun recordHouseholdOwner(ownerId: String?) {
        // Null becomes an empty string so the key still exists afterwards, which
        // householdOwnerKnown relies on.
        val owner = ownerId.orEmpty()
        // Skipping an identical value avoids a synchronous disk write on every repeated report.
        if (prefs.getString(KEY_HOUSEHOLD_OWNER, null) == owner) return
        prefs.edit().putString(KEY_HOUSEHOLD_OWNER, owner).commit()
    }

    /** Stores the household member IDs, without duplicates. */
    fun joinHousehold(ids: List<String>) {
        // Duplicates are dropped before joining; an empty list stores an empty string, which
        // householdIds reads back as empty.
        prefs.edit().putString(KEY_HOUSEHOLD_IDS, ids.distinct().joinToString(",")).commit()
    }

    /**
     * Adopt the canonical ledger id learned while joining, remembering [migratingFrom] as a pending
     * migration when it differs. Committed synchronously.
     */
    fun adopt(
        canonicalUserId: String,
        migratingFrom: String?,
    ) {
        // The owner record is dropped because it belonged to the household state before adoption.
        val edit =
            prefs
                .edit()
                .putString(KEY_ADOPTED_USER_ID, canonicalUserId)
                .remove(KEY_HOUSEHOLD_OWNER)
        // An ID equal to the canonical one needs no migration, and a null source has nothing to
        // move.
        if (migratingFrom != null && migratingFrom != canonicalUserId) {
            // Appends to the existing set rather than replacing it, so earlier pending migrations
            // survive a second adoption.
            edit.putStringSet(KEY_PENDING_MIGRATIONS, pendingMigrations() + migratingFrom)
        }
        edit.commit()
    }

    /** Link an account and store its household roster, dropping any adopted ID. */
    fun signIn(
        accountId: String,
        households: List<String>,
    ) {
        // Removing the adopted ID lets accountId take over currentUserId without a stale fallback
        // behind it.
        prefs
            .edit()
            .putString(KEY_ACCOUNT_ID, accountId)
            .remove(KEY_ADOPTED_USER_ID)
            .putString(KEY_HOUSEHOLD_IDS, households.distinct().joinToString(","))
            .commit()
    }

    /** Queues [oldUserId] for migration. */
    fun addPendingMigration(oldUserId: String) {
        // Read-modify-write of the whole set; concurrent callers can overwrite each other's
        // additions.
        prefs.edit().putStringSet(KEY_PENDING_MIGRATIONS, pendingMigrations() + oldUserId).commit()
    }

    /** Drops [oldUserId] from the pending migrations. */
    fun forgetMigration(oldUserId: String) {
        prefs.edit().putStringSet(KEY_PENDING_MIGRATIONS, pendingMigrations() - oldUserId).commit()
    }

    /** Clear local account/household identity and mint a fresh install id in the same commit. */
    fun signOut() {
        // A new install ID is written in the same commit, so currentUserId never falls back to the
        // old install ID after sign-out.
        prefs
            .edit()
            .remove(KEY_ACCOUNT_ID)
            .remove(KEY_ADOPTED_USER_ID)
            .remove(KEY_HOUSEHOLD_IDS)
            .remove(KEY_HOUSEHOLD_OWNER)
            .remove(KEY_PENDING_MIGRATIONS)
            .putString(KEY_INSTALL_USER_ID, UUID.randomUUID().toString())
            .commit()
    }

    /**
     * Forget the adopted identity, household roster, owner and pending migrations. The install and
     * account IDs are kept.
     */
    fun leaveHousehold() {
        prefs
            .edit()
            .remove(KEY_ADOPTED_USER_ID)
            .remove(KEY_HOUSEHOLD_IDS)
            .remove(KEY_HOUSEHOLD_OWNER)
            .remove(KEY_PENDING_MIGRATIONS)
            .commit()
    }

    companion object {
        /** The backing preferences file. */
        const val PREFERENCES_NAME = "zallavel.identity"

        private const val KEY_INSTALL_USER_ID = "install_user_id"
        private const val KEY_ADOPTED_USER_ID = "adopted_user_id"
        private const val KEY_PENDING_MIGRATIONS = "pending_migrations"
        private const val KEY_HOUSEHOLD_IDS = "household_ids"
        private const val KEY_HOUSEHOLD_OWNER = "household_owner"
        private const val KEY_ACCOUNT_ID = "account_id"
    }
}
