package ai.zallavel.core.analytics

/**
 * Resolves the build kind label: [RELEASE], [DEBUG], [TEST] or another label.
 *
 * Resolution order (first hit wins):
 *  1. the [built] stamp, when it isn't `release` (a blank stamp counts as [DEBUG]);
 *  2. the [override], when it is non-empty and isn't `release`;
 *  3. [RELEASE] when [launchedAsShipped], otherwise [TEST].
 */
object BuildKind {
    const val RELEASE = "release"
    const val DEBUG = "debug"
    const val TEST = "test"

    /** Name under which a build-kind override is supplied. */
    const val ENV_OVERRIDE = "ORGO_BUILD_KIND"

    fun resolve(
        built: String,
        launchedAsShipped: Boolean,
        override: String?,
    ): String {
        val stamped = built.trim().lowercase()
        // Any non-release stamp wins over the override and launch mode. A blank stamp resolves to
        // debug.
        if (stamped != RELEASE) return stamped.ifEmpty { DEBUG }
        val overridden = override?.trim()?.lowercase().orEmpty()
        // An override can only move a release stamp to another label. An override of "release"
        // falls through to the launch check.
        if (overridden.isNotEmpty() && overridden != RELEASE) return overridden
        return if (launchedAsShipped) RELEASE else TEST
    }
}
