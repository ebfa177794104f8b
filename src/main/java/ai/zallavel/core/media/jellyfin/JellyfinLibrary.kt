package ai.zallavel.core.media.jellyfin

import org.json.JSONObject

/**
 * Eine Jellyfin-Bibliothek mit Name, Item-ID, optionalem
 * Sammlungstyp und ihren Speicherorten.
 */
class JellyfinLibrary(
    val name: String,
    val itemId: String,
    val collectionType: String?,
    val locations: List<String>,
    /** Optionen der Bibliothek als rohes JSON. */
    val options: JSONObject,
)
