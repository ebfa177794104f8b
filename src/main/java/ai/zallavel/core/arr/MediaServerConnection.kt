package ai.zallavel.core.arr

/** A saved media-server connection, as the arr layer needs it. */
interface MediaServerConnection {
    val id: String
    /**
     * Identifies the connection among saved servers.
     */
    val serverURL: String
    /** The arr defaults chosen for this server; null when unchosen. */
    val defaultQualityProfileId: Int?
    val defaultRootPath: String?
}
