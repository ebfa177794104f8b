package ai.zallavel.core.net

/**
 * The resolved session.
 *
 * readIds = the silo(s) the user may read; defaults to the user's own silo.
 * ownsHousehold = whether the user has owner permissions.
 * householdOwnerId = the silo the user's writes are attributed to; defaults to the user's own.
 *
 * [signedIn] says whether an account is attached, [accountEmail] which one, and
 * [deviceLinked] whether this device is linked to it.
 */
data class Session(
    val userId: String,
    val deviceId: String,
    val linkedToHousehold: Boolean,
    val pendingMigrations: Int,
    val readIds: List<String> = listOf(userId),
    val ownsHousehold: Boolean = true,
    val householdOwnerId: String = userId,
    val signedIn: Boolean = false,
    val accountEmail: String? = null,
    val deviceLinked: Boolean = false,
)
