package ai.zallavel.core.rename

/** `parseWithRawData` output: decoded info + raw response JSON. */
data class OpenAIParseOutput(
    val info: OpenAIParsedInfo,
    val rawJSON: String
)
