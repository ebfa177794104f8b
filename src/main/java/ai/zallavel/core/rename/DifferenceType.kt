package ai.zallavel.core.rename

import ai.zallavel.core.settings.ConflictResolutionStrategy
import java.time.Instant

/**
 * Types of differences that can be detected between duplicates
 */
sealed class DifferenceType {
    /** Quality differences */
    data class Quality(val values: List<VideoQuality?>) : DifferenceType()

    /** File size differences */
    data class FileSize(val values: List<Long>) : DifferenceType()

    /** Creation date differences */
    data class CreationDate(val values: List<Instant>) : DifferenceType()

    /** Source attribution differences */
    data class Source(val values: List<VideoSource?>) : DifferenceType()

    /** Codec differences */
    data class Codec(val values: List<VideoCodec?>) : DifferenceType()

    /** Resolution differences */
    data class Resolution(val values: List<String?>) : DifferenceType()

    /**
     * Get the difference type identifier
     */
    val id: String
        get() = when (this) {
            is Quality -> "quality"
            is FileSize -> "fileSize"
            is CreationDate -> "creationDate"
            is Source -> "source"
            is Codec -> "codec"
            is Resolution -> "resolution"
        }

    /**
     * Get the user-friendly display name for this difference type
     */
    val displayName: String
        get() = when (this) {
            is Quality -> "Quality"
            is FileSize -> "File Size"
            is CreationDate -> "Creation Date"
            is Source -> "Source"
            is Codec -> "Codec"
            is Resolution -> "Resolution"
        }

    /**
     * Get the system icon name for this difference type
     */
    val icon: String
        get() = when (this) {
            is Quality -> "video.fill"
            is FileSize -> "chart.bar.fill"
            is CreationDate -> "calendar"
            is Source -> "antenna.radiowaves.left.and.right"
            is Codec -> "gearshape.2.fill"
            is Resolution -> "rectangle.ratio.16.to.9"
        }

    /**
     * Get the suggested resolution strategy for this difference type
     */
    val suggestedResolution: ConflictResolutionStrategy
        get() = when (this) {
            is Quality -> ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY
            is FileSize -> ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY
            is CreationDate -> ConflictResolutionStrategy.APPEND_DATE
            is Source -> ConflictResolutionStrategy.PREFER_BEST_SOURCE
            is Codec -> ConflictResolutionStrategy.APPEND_CODEC
            is Resolution -> ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY
        }
}
