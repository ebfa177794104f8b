package ai.zallavel.core.household

/**
 * A failed household request: the reason given for it, and the HTTP status it came with, if any.
 */
class HouseholdActionException(message: String, val status: Int?) : Exception(message)
