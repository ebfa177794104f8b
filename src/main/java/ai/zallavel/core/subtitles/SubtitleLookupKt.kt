@file:JvmName("SubtitleLookupKt")

package ai.zallavel.core.subtitles

/** The subtitle text, when we found a track and could read it. */
val SubtitleLookup<String>.content: String?
    get() = (this as? SubtitleLookup.Answered)?.answer
