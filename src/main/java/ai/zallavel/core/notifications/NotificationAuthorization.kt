/*
 * Defines three authorization states, each paired with a fixed camelCase description string.
 */
package ai.zallavel.core.notifications

enum class NotificationAuthorization(val description: String) {
    AUTHORIZED("authorized"),
    DENIED("denied"),
    NOT_DETERMINED("notDetermined"),
}
