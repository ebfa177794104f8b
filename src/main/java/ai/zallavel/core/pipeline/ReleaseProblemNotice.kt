package ai.zallavel.core.pipeline

import java.util.Locale

/**
 * The notice for a release problem: one title, one plain-language line.
 */
object ReleaseProblemNotice {

    /** One user-facing notice: a title and one body line. */
    data class Notice(val title: String, val body: String)

    /**
     * The notice for a release problem, or `null` when the message is already
     * queued as an activity line, so the same trouble is not reported twice.
     */
    fun notice(showTitle: String, message: String): Notice? {
        /**
         * A message already queued as an activity line gets no notice, so the same trouble is
         * never shown in two places.
         */
        if (ActivityProblemLine.isAlreadyQueued(message)) return null
        /**
         * wording matches lowercase phrases, so a message's capitals never change which sentence
         * is picked.
         */
        val (heading, sentence) = wording(message.lowercase())
        return Notice(title = heading, body = body(showTitle, sentence))
    }

    /** Which fixed sentence a problem gets: `(title, sentence)`. */
    private fun wording(lower: String): Pair<String, String> {
        // A request waiting for its airing is not a failure and must not read like one.
        if (isNotOutYet(lower)) {
            // Starts with "is " so body joins it with a space, reading "Show is not out yet."
            return "Not Out Yet" to "is not out yet. ZallaVel will pick it up when it airs."
        }
        // Order matters: the first phrase found wins, and anything unmatched falls back to "No
        // Release Yet".
        return when {
            // A release without sound that could not be requested was removed;
            // otherwise another release is being looked for.
            "no usable audio" in lower -> if ("could not be requested" in lower) {
                "Release Problem" to "a release had no sound and was removed."
            } else {
                "Release Problem" to "a release had no sound. ZallaVel is finding another."
            }
            "deleted before it could be organized" in lower ->
                "Release Problem" to "a release was deleted before it reached your library. Request it again."
            "destination folder was removed" in lower ->
                "Release Problem" to "a release arrived but its folder was missing. ZallaVel will try again."
            "rename failed" in lower ->
                "Release Problem" to "a release could not be added to your library."
            else -> "No Release Yet" to "no release is available yet. ZallaVel will keep looking."
        }
    }

    /** The message for a request still waiting for its title to air: the
     * label, then the fixed phrase that [isNotOutYet] recognizes. */
    fun notOutYetMessage(label: String): String =
        "$label: $notOutYetPhrase It will be picked up automatically when it airs."

    /**
     * Shared by notOutYetMessage and isNotOutYet; changing the wording here keeps both in step.
     */
    private const val notOutYetPhrase = "this has not aired yet, so nothing was searched."

    /** Whether [message] carries the not-aired-yet phrase, ignoring case. */
    fun isNotOutYet(message: String): Boolean =
        message.lowercase(Locale.ROOT).contains(notOutYetPhrase.lowercase(Locale.ROOT))

    /** The notice body, capped to [maximumBodyLength]: the title is the part
     * shortened, never the line itself, so every sentence stays whole. */
    fun body(showTitle: String, sentence: String): String {
        // The separator length counts against the cap, so it is chosen before the room is worked
        // out.
        val separator = when {
            // "is not out yet. ..." reads with a space, every other sentence
            // follows a colon.
            sentence.startsWith("is ") -> " "
            else -> ": "
        }
        // With ": " and a 40-character sentence, room is 136 - 2 - 40 = 94 characters for the
        // title.
        val room = maximumBodyLength - separator.length - sentence.length
        // A long title keeps room - 1 characters plus the ellipsis, at least one character; when
        // the sentence alone nearly fills the cap, the body can run past 136.
        val title = if (showTitle.length <= room) showTitle
            else showTitle.take(maxOf(room - 1, 1)).trim(' ', '\t') + "…"
        return title + separator + sentence
    }

    /** Maximum notice body length, in UTF-16 characters. */
    const val maximumBodyLength = 136

    /**
     * Who a release problem concerns: the caller's item title when there is
     * one, without a trailing year, else the label the message opens with.
     * A trailing season and episode tag is dropped from that label.
     */
    fun showTitle(itemTitle: String?, message: String): String =
        itemTitle?.takeIf { it.isNotEmpty() }?.stripYear()
            ?: message.substringBefore(": ")
                .trim { it == ' ' || it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }
                .let { label ->
                    tag.find(label)?.let { label.substring(0, it.range.first) }
                        ?: label.takeIf { it.isNotEmpty() && it.length < message.length }
                        ?: "Your request"
                }

    /**
     * Only a year in parentheses at the very end is removed: "Dune (2021)" gives "Dune", "Dune
     * (Part 2)" stays whole.
     */
    private fun String.stripYear(): String =
        trailingYear.find(this)?.let { substring(0, it.range.first) }
            ?: this

    /**
     * Exactly four digits in parentheses, after at least one whitespace character.
     */
    private val trailingYear = Regex("""\s+\(\d{4}\)$""")

    /**
     * "Show S01E02" and "Show S01" both reduce to "Show"; the season needs two digits, the episode
     * two or more.
     */
    private val tag = Regex("""\s+S\d{2}(E\d{2,})?\s*$""")
}
