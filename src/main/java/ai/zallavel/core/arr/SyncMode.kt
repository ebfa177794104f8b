package ai.zallavel.core.arr

/**
 * How removals in ZallaVel are carried over to the server.
 *
 * ONE_WAY  = Requests are pushed to the server only. A title removed here
 *            stays on the server.
 *
 * TWO_WAY  = Removing a title here removes it from the server as well;
 *            files are kept.
 */
enum class SyncMode(val raw: String) {
    /**
     * raw is the label shown to the user and the value matched by of(), so changing it breaks
     * lookup of any value saved under the old text.
     */
    ONE_WAY("One-Way (Push Only)"),
    TWO_WAY("Two-Way (Push & Remove)");

    val id: String
        get() = raw

    fun description(server: String) = when (this) {
        ONE_WAY -> "Requests go to $server. Removing a title here leaves it there."
        TWO_WAY -> "Removing a title here removes it from $server too. Files are kept."
    }

    companion object {
        /**
         * Returns null for a null or unknown string; callers choose the fallback mode.
         */
        fun of(raw: String?) = entries.firstOrNull { it.raw == raw }
    }
}
