package ai.zallavel.core.server

import org.json.JSONObject

/**
 * Which apps the household has connected: a bare flag per app.
 */
data class CuratedArrConnection(val radarr: Boolean, val sonarr: Boolean) {
    /**
     * Always writes both keys, with false for an unconnected app.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("radarr", radarr)
        .put("sonarr", sonarr)

    companion object {
        val NONE = CuratedArrConnection(radarr = false, sonarr = false)
    }
}
