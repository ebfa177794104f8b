/*
 * Names four event types; fromRaw needs an exact, case-sensitive match and otherwise returns null.
 */
package ai.zallavel.core.pipeline

enum class EventType(val rawValue: String) {
    statusChanged("statusChanged"),
    error("error"),
    info("info"),
    episodeRequested("episodeRequested");

    companion object {
        fun fromRaw(raw: String?): EventType? = entries.firstOrNull { it.rawValue == raw }
    }
}
