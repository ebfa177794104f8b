package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * One candidate release returned by Sonarr's release search.
 *
 * The shared release fields come from [ReleaseFields]; `fullSeason`,
 * `seasonNumber` and `infoHash` are Sonarr-specific.
 */
data class SonarrRelease(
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
    override val indexer: String?,
    /** True when the tracker tags this release as a whole season pack. */
    val fullSeason: Boolean,
    val seasonNumber: Int?,
    /**
     * The release's BitTorrent info hash, or null when absent; an empty
     * string is treated as absent on parse.
     */
    val infoHash: String?
) : ArrRelease {

    /**
     * Sonarr releases smaller than 300 MiB (314572800 bytes) fall under this floor.
     */
    override val minimumSizeFloorBytes: Long
        get() = MINIMUM_SIZE_FLOOR_BYTES

    companion object {
        /** Minimum release size in bytes (300 MiB). */
        const val MINIMUM_SIZE_FLOOR_BYTES: Long = 300L * 1024 * 1024

        /**
         * Unlike the queue-series parser, this never returns null; only `fullSeason` gets a
         * default, and the other Sonarr-specific fields stay null when missing.
         */
        fun fromJson(o: JSONObject): SonarrRelease {
            // Shared release fields → ReleaseFields.
            val common = ReleaseFields(o)
            // A missing `fullSeason` defaults to false.
            val fullSeason = o.optBoolOrNull("fullSeason") ?: false
            // Null when absent; `fullSeason` alone does not imply a season number.
            val seasonNumber = o.optIntOrNull("seasonNumber")
            // Absent, null and empty values all end up as null, so callers only need a null check.
            val infoHash = o.optStringOrNull("infoHash")?.takeIf { it.isNotEmpty() }
            return SonarrRelease(
                guid = common.guid,
                title = common.title,
                indexerId = common.indexerId,
                size = common.size,
                seeders = common.seeders,
                customFormatScore = common.customFormatScore,
                rejected = common.rejected,
                rejectionReasons = common.rejectionReasons,
                languageNames = common.languageNames,
                qualityName = common.qualityName,
                indexer = common.indexer,
                fullSeason = fullSeason,
                seasonNumber = seasonNumber,
                infoHash = infoHash
            )
        }
    }
}
