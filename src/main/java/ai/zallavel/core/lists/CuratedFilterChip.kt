package ai.zallavel.core.lists

/** A rendered filter chip: the filter kind, its value, a display label and whether the value is excluded. */
data class CuratedFilterChip(
    val kind: CuratedFilterKind,
    val value: Value,
    val label: String,
    /** True when this chip excludes the value rather than including it. */
    val isExcluded: Boolean,
) {
    /**
     * Payload of a chip; each case carries a different type, or none for Whole.
     */
    sealed interface Value {
        /** A numeric id. */
        data class Id(val id: Int) : Value
        /** A code value. */
        data class Code(val code: String) : Value
        /** A slug token. */
        data class Slug(val slug: String) : Value
        /** A value with no payload. */
        data object Whole : Value
    }

    /**
     * Built from kind, value and exclusion, so the same value included and excluded gives two
     * distinct ids; the value part uses the data class toString, e.g. "Id(id=5)".
     */
    val id: String get() = "${kind.rawValue}-$value-$isExcluded"
}
