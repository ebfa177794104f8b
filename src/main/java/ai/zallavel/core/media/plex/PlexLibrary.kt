package ai.zallavel.core.media.plex

/**
 * Data Transfer Object representing a Plex Media Server library section.
 */
data class PlexLibrary(val id: String, val key: String, val type: String, val title: String, val locations: List<String>)
