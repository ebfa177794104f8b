/*
 * Color scheme choices; of() returns the entry whose raw string matches exactly, else null.
 */
package ai.zallavel.core.settings

enum class ColorSchemePreference(val raw: String) {
    SYSTEM("System"),
    LIGHT("Light"),
    DARK("Dark");

    companion object {
        fun of(raw: String?): ColorSchemePreference? = entries.firstOrNull { it.raw == raw }
    }
}
