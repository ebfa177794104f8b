package ai.zallavel.core.feedback

import java.net.URI

/**
 * The one place the app decides which Nowlark endpoint collects feedback.
 *
 * A release build always reads production. A debug run may be pointed at a local server on the loopback address.
 */
object NowlarkForms {
    /** The feedback site this app reports as, so shared inboxes can tell the two apart. */
    const val SITE = "zallavel"

    /** The system property a debug build sets to mark a debug run. */
    const val DEBUG_PROPERTY = "orgo.debug"

    private const val PRODUCTION = "https://nowlark.com"

    /** The hosts a debug override may point at. Anything else falls back to production. */
    private val LOOPBACK = setOf("127.0.0.1", "localhost", "::1", "[::1]")

    /** The endpoint for this run, read from [DEBUG_PROPERTY] and the `ORGO_DEBUG_FORMS_URL` environment variable. */
    val baseUrl: String
        get() = baseUrl(
            debugRun = System.getProperty(DEBUG_PROPERTY) == "true",
            override = System.getenv("ORGO_DEBUG_FORMS_URL"),
        )

    /**
     * A debug run uses [override] when it is a loopback URL, without trailing slashes. Every other case reads
     * production.
     */
    fun baseUrl(debugRun: Boolean, override: String?): String {
        // A release run returns here before the environment variable is looked at, so no override
        // can reach production builds.
        if (!debugRun) return PRODUCTION
        val url = override?.trim().orEmpty()
        // A malformed URL throws inside URI; runCatching turns that into a null host, which is not
        // in LOOPBACK and so falls back to production.
        val host = runCatching { URI(url).host }.getOrNull()
        return if (url.isNotEmpty() && host in LOOPBACK) url.trimEnd('/') else PRODUCTION
    }
}
