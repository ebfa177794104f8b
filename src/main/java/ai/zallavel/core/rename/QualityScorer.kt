/*
 * Scores conflicting files from 0 to 100 by adding points for resolution, source and codec, plus a
 * file-size bonus only when Plex is not connected. compare scores every file and sorts the list
 * from highest to lowest, so its first and last entries become the best and worst files.
 */
package ai.zallavel.core.rename

object QualityScorer {
    private const val MAX_SCORE = 100
    private const val BYTES_PER_GB = 1E9

    /**
     * A metadata field that is missing adds nothing, so a file with no known quality, source or
     * codec scores 0.
     */
    fun score(file: ConflictingFile, plexConnected: Boolean): Int {
        var total = 0

        // Resolution: up to 40 points
        file.metadata.quality?.let { quality ->
            total += qualityScore(quality)
        }

        // Source: up to 30 points
        file.metadata.source?.let { source ->
            total += sourceScore(source)
        }

        // Codec: up to 20 points
        file.metadata.codec?.let { codec ->
            val is4K = file.metadata.quality == VideoQuality.uhd2160 || file.metadata.quality == VideoQuality.uhd4320
            // Codec points depend on resolution. h264 earns 10 at 4K and 15 below it, while vp9
            // earns 15 at 4K and 12 below it.
            total += codecScore(codec, is4K)
        }

        // File size bonus: up to 10 points (only when Plex is not connected)
        if (!plexConnected && file.metadata.sizeKnown) {
            total += fileSizeScore(file.metadata.size)
        }

        // The parts add up to at most 100 (40+30+20+10), so the cap is only a ceiling guard. For
        // example, a 4320p Blu-ray AV1 file under 2 GB with no Plex scores exactly 100.
        return minOf(total, MAX_SCORE)
    }

    private fun qualityScore(quality: VideoQuality): Int {
        return when (quality) {
            VideoQuality.uhd4320 -> 40
            VideoQuality.uhd2160 -> 35
            VideoQuality.hd1080 -> 25
            VideoQuality.hd720 -> 15
            VideoQuality.sd -> 5
        }
    }

    private fun sourceScore(source: VideoSource): Int {
        return when (source) {
            VideoSource.bluray -> 30
            VideoSource.webdl -> 25
            VideoSource.webrip -> 20
            VideoSource.hdtv -> 15
            VideoSource.dvd -> 10
            VideoSource.telesync -> 5
            VideoSource.cam -> 0
        }
    }

    private fun codecScore(codec: VideoCodec, is4K: Boolean): Int {
        return if (is4K) {
            when (codec) {
                VideoCodec.av1 -> 20
                VideoCodec.h265 -> 18
                VideoCodec.h264 -> 10
                VideoCodec.vp9 -> 15
                VideoCodec.mpeg2 -> 5
            }
        } else {
            when (codec) {
                VideoCodec.av1 -> 20
                VideoCodec.h265 -> 17
                VideoCodec.h264 -> 15
                VideoCodec.vp9 -> 12
                VideoCodec.mpeg2 -> 5
            }
        }
    }

    private fun fileSizeScore(size: Long): Int {
        // Uses decimal gigabytes and keeps the fraction, so 4.99e9 bytes counts as 4.99 and earns
        // 8 points. Smaller files earn more.
        val gb = size / BYTES_PER_GB
        return when {
            gb < 2 -> 10
            gb < 5 -> 8
            gb < 10 -> 5
            gb < 20 -> 3
            else -> 0
        }
    }

    fun compare(files: List<ConflictingFile>, plexConnected: Boolean): QualityComparison {
        val scored = files.map { file ->
            QualityComparison.ScoredFile(
                file = file,
                score = score(file, plexConnected)
            )
        }.sortedByDescending { it.score }

        // An empty list gives a null best and worst with both scores 0. A single file is both best
        // and worst.
        val best = scored.firstOrNull()
        val worst = scored.lastOrNull()

        return QualityComparison(
            files = scored,
            bestFile = best?.file,
            bestScore = best?.score ?: 0,
            worstFile = worst?.file,
            worstScore = worst?.score ?: 0,
            plexConnected = plexConnected
        )
    }
}
