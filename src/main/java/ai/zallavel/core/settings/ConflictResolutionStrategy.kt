/*
 * Each strategy's raw label is its persisted form, so changing a label leaves previously saved
 * values unrecognized.
 */
package ai.zallavel.core.settings

/** How a conflicting filename/duplicate is resolved. */
enum class ConflictResolutionStrategy(val raw: String) {
    AUTO_NUMBER("Auto-number duplicates"),
    PREFER_HIGHEST_QUALITY("Keep best quality version"),
    PREFER_BEST_SOURCE("Keep best source only"),
    PREFER_LARGEST_FILE("Keep largest file only"),
    PREFER_SMALLEST_FILE("Keep smallest file only"),
    PREFER_NEWEST("Keep newest file only"),
    PREFER_OLDEST("Keep oldest file only"),
    APPEND_QUALITY("Add quality tag"),
    APPEND_SOURCE("Add source tag"),
    APPEND_CODEC("Add codec tag"),
    APPEND_DATE("Add date suffix"),
    APPEND_FILE_SIZE("Add file size"),
    SKIP_CONFLICTS("Skip conflicting files"),
    MANUAL_REVIEW("Review manually");

    companion object {
        /**
         * Exact, case-sensitive label match; null for null or unknown labels, which
         * ConflictPreferences.fromJson reads as AUTO_NUMBER.
         */
        fun of(raw: String?): ConflictResolutionStrategy? = entries.firstOrNull { it.raw == raw }
    }
}
