package ai.zallavel.core.subtitles

/**
 * A subtitle lookup where "this track has no subtitle" and "we couldn't ask"
 * are different things.
 *
 * The distinction is load-bearing: an [Answered] absence is settled and may be
 * written down, so we never ask again — but an [Unanswered] one ("OpenSubtitles
 * is rate-limiting the service") may be a rate-limit or service outage, and recording it
 * as a negative answer would permanently condemn a title.
 *
 * Callers must only record an absence when [canRecordAbsence] is true.
 */
sealed class SubtitleLookup<out V> {
    /** Definite: we asked and got this answer (which may itself mean "none found"). */
    data class Answered<V>(val answer: V): SubtitleLookup<V>()
    /** We couldn't ask, so the answer is unknown. Nothing may be recorded. */
    data class Unanswered(val reason: String): SubtitleLookup<Nothing>()

    /** The definite value, if we asked and got one. */
    val value: V? get() = (this as? Answered)?.answer

    /**
     * True when recording the value as a negative answer is safe — i.e. we
     * truly asked and got nothing. False for [Unanswered].
     */
    val canRecordAbsence: Boolean get() = this is Answered

    /** Why we couldn't answer, when we couldn't. */
    val failureReason: String? get() = (this as? Unanswered)?.reason
}

/** The subtitle text, when we found a track and could read it. */
val SubtitleLookup<String>.content: String?
    get() = (this as? SubtitleLookup.Answered)?.answer
