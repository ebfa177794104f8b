/*
 * Holds one Radarr movie's library and monitoring state.
 */
package ai.zallavel.core.arr

data class RadarrMovieStatus(
    val radarrId: Int,
    val tmdbId: Int,
    val title: String,
    val hasFile: Boolean,
    val isAvailable: Boolean,
    val monitored: Boolean,
    val status: String,
    val sizeOnDisk: Long?,
    val runtime: Int? = null
) {
    /**
     * True only with a file and a positive size; a null size counts as zero.
     */
    val isDownloaded: Boolean
        get() = hasFile && (sizeOnDisk ?: 0) > 0
}
