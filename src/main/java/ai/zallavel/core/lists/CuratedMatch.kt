/*
 * Parses a raw string into a match mode: only an exact "all" gives ALL, while null or any other
 * string gives ANY.
 */
package ai.zallavel.core.lists

enum class CuratedMatch(val rawValue: String) {
    ANY("any"),
    ALL("all");

    companion object {
        fun fromRaw(raw: String?): CuratedMatch =
            if (raw == ALL.rawValue) ALL else ANY
    }
}
