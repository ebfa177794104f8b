/*
 * Builds the stored text for a failed release and turns such text back into a plain-language
 * reason.
 */
package ai.zallavel.core.pipeline

/**
 * A release that failed after it was attempted.
 */
object DownloadFailure {
    fun diagnostic(retries: Int) = "Release failed after $retries attempt(s)"

    fun plainReason(raw: String): String? {
        // Either "Release" or "Download" wording matches, and text without a count gives null;
        // "Release failed after 3 attempt(s)" gives "All 3 releases…".
        val match = countPattern.find(raw) ?: return null
        val retries = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return null
        val subject = if (retries == 1) "The release" else "All $retries releases"
        return "$subject for this title failed. It will be tried again automatically."
    }

    const val unexplained = "Something went wrong with this release. It will be tried again."

    private val countPattern = Regex("""(?:Release|Download) failed after (\d+) attempt""")
}
