package ai.zallavel.core.media.plex

object PostImportMonitoring {

    /** Upgrades count as requested only when explicitly enabled. */
    fun upgradesRequested(stored: Boolean?): Boolean = stored ?: false

    /**
     * Titles flip to unmonitored only when `unmonitorAfterPlex && !upgradesEnabled`; an absent
     * `unmonitorAfterPlex` preference counts as true.
     */
    fun shouldUnmonitor(unmonitorAfterPlex: Boolean?, upgradesEnabled: Boolean?): Boolean =
        if (!(unmonitorAfterPlex ?: true)) false else !upgradesRequested(upgradesEnabled)
}
