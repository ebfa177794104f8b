package ai.zallavel.core.logging

/** Severity of a log line, ordered least-to-most severe. */
enum class LogLevel(val label: String) {
    /**
     * Declaration order is the severity order, and AppLogger compares levels by ordinal.
     */
    DEBUG("DEBUG"),
    INFO("INFO"),
    WARNING("WARNING"),
    ERROR("ERROR"),
}
