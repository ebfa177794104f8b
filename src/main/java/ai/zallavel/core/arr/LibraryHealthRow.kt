package ai.zallavel.core.arr

/**
 * One row of the Library health view: the section it sits in, the one-line
 * finding, and the fix offered for it. A finding with no automatic fix
 * carries [fix] = null.
 */
data class LibraryHealthRow(
    val id: String,
    val section: Section,
    val title: String,
    val explanation: String,
    val fix: Fix?,
    val isSafe: Boolean,
    /** The folder(s) the row points at, shown on request. */
    val targetFolder: List<String> = emptyList(),
    /** Optional technical note shown with the row. */
    val technicalDetail: String? = null,
) {
    /**
     * Each title is the heading shown for its section; the constant names are the identifiers, the
     * titles are display text.
     */
    enum class Section(val title: String) {
        drift("Sonarr and Radarr settings"),
        rawNames("Release names in the library"),
        wrongRoots("Wrong folder or type"),
        duplicates("The same episode or film twice"),
    }

    /**
     * A sealed class, so every subtype must be handled in the exhaustive when of fixLabel; adding
     * one without a label branch fails to compile.
     */
    sealed class Fix {
        /** Rename the given files, or keep only the better copy. */
        data class Reconcile(val paths: List<String>, val keepBest: Boolean) : Fix()
        /** Apply the settings to the given app again. */
        data class Reapply(val kind: ArrKind) : Fix()
        /**
         * Carries the whole finding so its kind can pick the button wording.
         */
        data class Series(val finding: ArrLibraryAudit.SeriesFinding) : Fix()
    }

    /** The button's plain-language name for the fix, or null without one. */
    val fixLabel: String? get() = when (val f = fix) {
        // Rows with no automatic fix get no button label.
        null -> null
        is Fix.Reconcile -> if (f.keepBest) "Keep the better one" else "Rename"
        is Fix.Reapply -> "Apply to ${f.kind.label}"
        is Fix.Series -> when (val k = f.finding.kind) {
            is ArrLibraryAudit.SeriesFinding.Kind.WrongFolder -> "Point Sonarr there"
            is ArrLibraryAudit.SeriesFinding.Kind.SeriesType ->
                if (k.wanted == "anime") "Set to anime" else "Set to standard"
            is ArrLibraryAudit.SeriesFinding.Kind.SeasonFolder -> "Match season folders"
        }
    }
}
