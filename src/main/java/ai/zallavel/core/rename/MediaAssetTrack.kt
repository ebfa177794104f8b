package ai.zallavel.core.rename

/** One embedded track of a media asset with its declared language. */
data class MediaAssetTrack(
    val languageCode: String?,
    val extendedLanguageTag: String?,
)
