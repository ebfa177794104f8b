package ai.zallavel.core.arr

/** A managed Arr service. */
enum class ArrKind(val label: String) {
    /**
     * Lower-case constant names are used as written; label holds the display form.
     */
    sonarr("Sonarr"),
    radarr("Radarr"),
}
