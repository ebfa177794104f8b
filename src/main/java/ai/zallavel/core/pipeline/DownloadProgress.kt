/*
 * Holds one download's shown progress, tagged with the service it came from.
 */
package ai.zallavel.core.pipeline

data class DownloadProgress(
    val id: Int,
    val title: String,
    val progress: Double,
    val timeRemaining: String?,
    val source: DownloadSource,
    val status: String,
) {
    enum class DownloadSource(val rawValue: String) {
        radarr("radarr"),
        sonarr("sonarr");

        companion object {
            /**
             * Null or unknown raw values give null.
             */
            fun fromRaw(raw: String?): DownloadSource? = entries.firstOrNull { it.rawValue == raw }
        }
    }

    /**
     * progress is a fraction, and toInt truncates, so 0.456 becomes 45.
     */
    val progressPercent: Int
        get() = (progress * 100).toInt()
}
