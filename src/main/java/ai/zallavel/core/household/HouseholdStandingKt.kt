@file:JvmName("HouseholdStandingKt")

package ai.zallavel.core.household

/** Whether a standing, if there is one, includes [capability]; no standing allows nothing. */
fun HouseholdStanding?.allows(capability: TierCapability): Boolean = this?.includes(capability) ?: false
