package ai.zallavel.core.server

/**
 * Raised when demo fixture data would be sent to the server. Demo fixtures carry
 * recognizable identifiers; the client must never transmit them.
 */
class DemoFixtureRefusal(val path: String, val subject: String) : Exception() {

    /**
     * Built on each read from path and subject, so the text always names what was refused.
     */
    override val message: String
        get() = "$path: refused $subject, demo data never reaches the server"

    companion object {
        /** True when [id] contains the fixture marker group run `-DE00-DE00-DE00-` (case-insensitive). */
        fun isDemoFixture(id: String): Boolean {
            // Uppercasing first makes the match case-insensitive, so "-de00-De00-DE00-" is refused
            // too; the marker must sit between hyphens, not at either end.
            val upper = id.uppercase()
            return upper.contains("-DE00-DE00-DE00-")
        }
    }
}
