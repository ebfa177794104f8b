/*
 * Holds one release candidate from Radarr's interactive search, built from a JSON row by the
 * ReleaseFields reader and served through ArrRelease, together with Radarr's minimum plausible
 * size.
 */
package ai.zallavel.core.arr

import org.json.JSONObject

// MARK: - Releases (interactive search)

/**
 * A release option returned by Radarr's interactive search.
 */
data class RadarrRelease(
    override val guid: String?,
    override val title: String?,
    override val indexerId: Int?,
    override val size: Long?,
    override val seeders: Int?,
    override val customFormatScore: Int?,
    override val rejected: Boolean,
    override val rejectionReasons: List<String>,
    override val languageNames: List<String>,
    override val qualityName: String?,
    override val indexer: String?
) : ArrRelease {
    /** Smallest release size, in bytes, this service considers plausible. */
    override val minimumSizeFloorBytes: Long
        get() = MINIMUM_SIZE_FLOOR_BYTES

    /**
     * Every RadarrRelease reports this same constant as its size floor, whatever row it came from.
     */
    companion object {
        /** 700 MiB. */
        const val MINIMUM_SIZE_FLOOR_BYTES: Long = 700L * 1024 * 1024 // 734_003_200

        /**
         * The eleven values are passed by position in the constructor's order, so adding or
         * reordering a field means changing both lists together.
         */
        fun fromJson(o: JSONObject): RadarrRelease = ReleaseFields(o).let {
            RadarrRelease(
                it.guid, it.title, it.indexerId, it.size, it.seeders, it.customFormatScore,
                it.rejected, it.rejectionReasons, it.languageNames, it.qualityName, it.indexer
            )
        }
    }
}
