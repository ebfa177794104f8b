/*
 * Theme choices keyed by raw name; of() returns null for unmatched or null input.
 */
package ai.zallavel.core.settings

enum class AppTheme(val raw: String) {
    PURPLE("Purple"),
    DARK("Dark"),
    LIGHT("Light");

    companion object {
        fun of(raw: String?): AppTheme? = entries.firstOrNull { it.raw == raw }
    }
}
