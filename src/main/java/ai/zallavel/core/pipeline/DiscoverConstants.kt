/*
 * Holds the fixed placeholder text shown in an empty search field.
 */
package ai.zallavel.core.pipeline

object DiscoverConstants {
    const val searchPlaceholder: String = "Search anything…"
}
