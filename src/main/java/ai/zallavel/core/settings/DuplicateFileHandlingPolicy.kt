package ai.zallavel.core.settings

/** What to do when an incoming file duplicates content that is already present. */
enum class DuplicateFileHandlingPolicy(val raw: String) {
    /** Keep both files. */
    KEEP_BOTH("keepBoth"),
    /** Replace only when the new file is larger. */
    REPLACE_IF_LARGER("replaceIfLarger"),
    /** Always replace the existing file with the new arrival. */
    ALWAYS_REPLACE("alwaysReplace");

    /**
     * Lookup is exact and case-sensitive; a null, unknown or differently cased raw value returns
     * null, so callers must choose their own default.
     */
    companion object {
        fun of(raw: String?): DuplicateFileHandlingPolicy? = entries.find { it.raw == raw }
    }
}
