package ai.zallavel.core.pipeline.polling

/** One aggregate download entry: the tag, how much arrived, and its status. */
private data class SonarrAggregateEntry(val tag: String?, val progress: Int, val status: String)
