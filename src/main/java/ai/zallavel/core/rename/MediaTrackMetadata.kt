package ai.zallavel.core.rename

/**
 * Audio and subtitle track languages of a media file, plus its audio track count.
 */
internal data class MediaTrackMetadata(
    val audioLanguages: List<String>,
    val subtitleLanguages: List<String>,
    val audioTrackCount: Int,
)
