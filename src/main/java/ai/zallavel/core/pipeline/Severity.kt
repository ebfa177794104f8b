/*
 * Maps each severity level to the string it is stored as and to an icon name, and parses stored
 * strings back into levels.
 */
package ai.zallavel.core.pipeline

enum class Severity(val rawValue: String) {
    info("info"), warning("warning"), error("error");

    val iconName: String
        get() = when (this) {
            info -> "info.circle.fill"
            warning -> "exclamationmark.triangle.fill"
            error -> "xmark.circle.fill"
        }

    companion object {
        /**
         * Returns null for a null or unrecognized string, since the match against rawValue is
         * exact and case-sensitive.
         */
        fun fromRaw(raw: String?): Severity? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
