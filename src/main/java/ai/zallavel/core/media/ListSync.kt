package ai.zallavel.core.media

/** The throwable's message, or its string form when it has none. **/
fun Throwable.localizedDescriptionText(): String = message ?: this.toString()
