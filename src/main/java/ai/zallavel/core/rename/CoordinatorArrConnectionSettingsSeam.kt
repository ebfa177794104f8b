package ai.zallavel.core.rename

// Exposes the Sonarr and Radarr connections used by rename automation.
interface CoordinatorArrConnectionSettingsSeam {
    /**
     * Unlike the pair below, there is no Radarr counterpart in this non-real form; both real
     * connections may be null when unset.
     */
    val sonarrConnection: CoordinatorSonarrConnection?

    val realSonarrConnection: CoordinatorSonarrConnection?
    val realRadarrConnection: CoordinatorRadarrConnection?
}
