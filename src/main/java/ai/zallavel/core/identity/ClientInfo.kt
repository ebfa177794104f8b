package ai.zallavel.core.identity

import ai.zallavel.core.logging.AppLogger
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Client details plus the persisted install date. Device identity lives in [InstallIdentity];
 * this adds the app version, platform, and OS details sent with each request.
 */
class ClientInfo(
    private val identity: InstallIdentity,
    private val prefs: KeyValueStore,
    val appVersion: String,
    private val platform: String,
    private val osVersion: String = System.getProperty("os.version") ?: "",
) {

    /** Recorded once on first launch. */
    val installDate: Instant =
        prefs.getString(KEY_INSTALL_DATE, null)
            ?.toLongOrNull()
            ?.let(Instant::ofEpochSecond)
            ?: Instant.now().truncatedTo(ChronoUnit.SECONDS).also {
                // Only the first launch reaches here; later launches read the stored value. The
                // value is stored in epoch seconds, matching the truncation above.
                prefs.edit().putString(KEY_INSTALL_DATE, it.epochSecond.toString()).commit()
            }

    /**
     * Writes only when the version differs, so a plain relaunch causes no disk write. The log
     * shows "new install" when no version was stored before.
     */
    init {
        val stored = prefs.getString(KEY_APP_VERSION, null)
        if (stored != appVersion) {
            prefs.edit().putString(KEY_APP_VERSION, appVersion).commit()
            AppLogger.info("App version updated: ${stored ?: "new install"} to $appVersion")
        }
    }

    /** The identifier for the physical device. Never sent in analytics. */
    val deviceId: String get() = identity.installUserId

    /** The identifier for the current user. Sent in analytics as a hash. */
    val clientId: String get() = identity.currentUserId

    /** The subset attached to analytics events. The client ID is SHA-256 hashed. */
    val analyticsInfo: Map<String, String>
        get() = mapOf(
            "client_id" to hashIdentifier(clientId),
            "app_version" to appVersion,
            "platform" to platform,
            "os_version" to osVersion.substringBefore('.'),
        )

    /** Full metadata for API headers and authentication flows. */
    val clientInfo: Map<String, String>
        get() = mapOf(
            "client_id" to clientId,
            "device_id" to deviceId,
            "app_version" to appVersion,
            "install_date" to installDate.toString(),
            "platform" to platform,
            "os_version" to osVersion,
        )

    /**
     * Changing these names or keys resets the install date and the version record on existing
     * installs.
     */
    companion object {
        const val PREFERENCES_NAME: String = "zallavel.client"

        private const val KEY_INSTALL_DATE = "ZallaVelInstallDate"
        private const val KEY_APP_VERSION = "ZallaVelAppVersion"

        /** SHA-256 hex digest, so analytics never carry the raw ID. */
        fun hashIdentifier(identifier: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(identifier.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }
    }
}
