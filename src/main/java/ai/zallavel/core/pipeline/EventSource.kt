/*
 * Names two event sources; fromRaw returns null for any unknown or null string.
 */
package ai.zallavel.core.pipeline

enum class EventSource(val rawValue: String) {
    macos("macos"),
    ios("ios");

    companion object {
        fun fromRaw(raw: String?): EventSource? = entries.firstOrNull { it.rawValue == raw }
    }
}
