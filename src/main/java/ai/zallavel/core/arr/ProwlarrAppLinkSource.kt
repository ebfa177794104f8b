package ai.zallavel.core.arr

/**
 * The app-config surface the Prowlarr app-link sync reads: the configured arr connections and
 * whether demo mode is on.
 */
interface ProwlarrAppLinkSource {
    /**
     * Each getter returns null when that arr isn't configured.
     */
    val sonarrConnection: SonarrConnection?
    val radarrConnection: RadarrConnection?
    val prowlarrConnection: ProwlarrConnection?

    /** Whether the app is running in demo mode. */
    val isDemoMode: Boolean
}
