package ai.zallavel.core.rename

/**
 * Manual-match override: a chosen match id together with its parsed info.
 */
data class ManualMatchInfo(
    val id: Int,
    val parsedInfo: ParsedInfo,
)
