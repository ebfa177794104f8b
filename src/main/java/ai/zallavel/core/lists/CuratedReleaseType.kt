package ai.zallavel.core.lists

/**
 * Release type with its numeric raw value (1=Premiere … 6=TV); [label] is display only.
 */
enum class CuratedReleaseType(val rawValue: Int, val label: String) {
    PREMIERE(1, "Premiere"), LIMITED_THEATRICAL(2, "Limited theatrical"), THEATRICAL(3, "Theatrical"),
    DIGITAL(4, "Digital"), PHYSICAL(5, "Physical"), TV(6, "TV");

    /**
     * Returns null for any raw value outside 1 to 6 instead of throwing.
     */
    companion object { fun of(raw: Int) = values().firstOrNull { it.rawValue == raw } }
}
