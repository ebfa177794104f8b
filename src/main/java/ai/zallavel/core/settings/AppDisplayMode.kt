package ai.zallavel.core.settings

/**
 * [of] matches raw exactly and case-sensitively, so changing a raw string makes existing values of
 * it resolve to null.
 */
enum class AppDisplayMode(val raw: String) {
    STANDARD("Standard"),
    MENU_BAR("Menu Bar");

    companion object {

        /** Null when no display mode has this raw value. */
        fun of(raw: String?): AppDisplayMode? = entries.firstOrNull { it.raw == raw }
    }
}
