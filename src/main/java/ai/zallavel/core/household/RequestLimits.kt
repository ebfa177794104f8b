package ai.zallavel.core.household

/**
 * The per-member request limit choices the host can assign. The limit is the maximum requests a
 * member may make per day; [NO_LIMIT] (-1) means unlimited.
 */
object RequestLimits {
    /**
     * Kept apart from the presets so it always sorts first and is never listed twice.
     */
    const val NO_LIMIT = -1

    // Common daily caps the host picks from.
    private val presets = listOf(5, 10, 20, 50, 100)

    /**
     * The option list for a dropdown, as (limit, label) pairs in the order the UI shows them:
     * "No limit" first, then the presets in ascending order. A [current] value that is not one of
     * the presets (e.g. `7`) is sorted in among them so it is still selectable.
     */
    fun options(current: Int?): List<Pair<Int, String>> {
        val values = presets.toMutableList()
        // A custom value is inserted only when absent, so a preset is never duplicated; e.g.
        // current 7 gives 5, 7, 10, 20, 50, 100.
        if (current != null && current != NO_LIMIT && current !in values) {
            values.add(current)
            values.sort()
        }
        return listOf(NO_LIMIT to "No limit") + values.map { it to "$it a day" }
    }
}
