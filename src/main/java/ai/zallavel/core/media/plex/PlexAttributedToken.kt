package ai.zallavel.core.media.plex

/**
 * A Plex token. toString never shows the value.
 *
 * Equality is on the value.
 */
class PlexAttributedToken(val rawValue: String) {
    /**
     * Tokens with the same value are equal, and hashCode matches, so they work as map or set keys.
     */
    override fun equals(other: Any?): Boolean =
        other is PlexAttributedToken && other.rawValue == rawValue

    override fun hashCode(): Int = rawValue.hashCode()

    /**
     * Keeps the token out of logs and string templates.
     */
    override fun toString(): String = "PlexAttributedToken(redacted)"
}
