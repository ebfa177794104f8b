package ai.zallavel.core.rename

/**
 * Supplies the Sonarr / Radarr connection settings.
 */
interface ArrConnectionSettingsSeam {
    /** Sonarr connection, or null. */
    val realSonarrConnection: RenameSonarrConnection?

    /** Radarr connection, or null. */
    val realRadarrConnection: RenameRadarrConnection?
}
