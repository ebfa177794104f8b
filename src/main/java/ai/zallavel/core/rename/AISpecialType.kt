/*
 * Looks up special types by exact raw string; of returns null for null or unmatched input.
 */
package ai.zallavel.core.rename

enum class AISpecialType(val rawValue: String) {
    OVA("OVA"),
    ONA("ONA"),
    SP("SP"),
    EXTRA("EXTRA"),
    MOVIE("MOVIE"),
    RECAP("RECAP");

    companion object {
        fun of(rawValue: String?): AISpecialType? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
