/*
 * Defines three fixed server-sync error cases, each a singleton exception carrying its own
 * constant message text.
 */
package ai.zallavel.core.pipeline

sealed class CloudKitError(message: String) : Exception(message) {
    data object zoneNotReady : CloudKitError("Server zone not initialized")
    data object syncFailed : CloudKitError("Server sync failed")
    data object notAuthenticated : CloudKitError("iCloud account not signed in or not available. Please sign in to iCloud in Settings.")
}
